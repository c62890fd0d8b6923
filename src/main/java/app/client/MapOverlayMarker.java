/*
 * Immutable map overlay marker holding an entity type and id, label and details text, a world
 * location, a label anchor and shapes to draw. The constructor replaces each null argument with a
 * fallback (texts from lazily linked call sites, WorldPoint.ZERO, LabelAnchor.NONE, an empty list)
 * and copies shapes so the record never holds the caller's list. The nested BootstrapLink caches
 * linking results in a three-cell array shared by all markers, and only the first result stored in
 * a cell, success or failure, is ever used.
 */
package app.client;

import com.raldanor.core.WorldPoint;
import com.raldanor.security.StringBootstrap;

import java.awt.Shape;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record MapOverlayMarker(
    EntityType type,
    int id,
    String label,
    String details,
    WorldPoint location,
    LabelAnchor labelPoint,
    List<Shape> shapes
) {
  public MapOverlayMarker(
      EntityType type,
      int id,
      String label,
      String details,
      WorldPoint location,
      LabelAnchor labelPoint,
      List<Shape> shapes
  ) {
    // Fallback texts are computed only for null arguments, so a marker given both texts never
    // links anything.
    label = label == null ? defaultLabel() : label;
    details = details == null ? defaultDetails() : details;
    location = location == null ? WorldPoint.ZERO : location;
    labelPoint = labelPoint == null ? LabelAnchor.NONE : labelPoint;
    // List.copyOf gives an unmodifiable copy and throws NullPointerException if shapes contains a
    // null element.
    shapes = List.copyOf(shapes == null ? List.of() : shapes);
    this.type = type;
    this.id = id;
    this.label = label;
    this.details = details;
    this.location = location;
    this.labelPoint = labelPoint;
    this.shapes = shapes;
  }

  // The default texts are produced by the string bootstrap; each call site is linked once and cached.
  private static String defaultLabel() {
    // Cell 0 caches the label call site; on a miss it is linked through the bootstrap handle with
    // a no-argument String type, and a LinkageError is cached in its place so later calls fail the
    // same way without relinking.
    BootstrapLink linked = BootstrapLink.cells.get(0);
    if (linked == null) {
      try {
        linked = BootstrapLink.keep(0,
            BootstrapLink.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "",
                174868851),
            null);
      } catch (LinkageError error) {
        linked = BootstrapLink.keep(0, null, error);
      }
    }
    try {
      // get() rethrows a cached error; otherwise the call site's target is invoked with the exact
      // type ()String.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact();
    } catch (Throwable thrown) {
      // pass rethrows the original throwable unchanged, whether checked or not.
      throw BootstrapLink.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 caches the StringBootstrap.bootstrap handle; lookup failures are converted to the
    // matching LinkageError and cached.
    BootstrapLink linked = BootstrapLink.cells.get(1);
    if (linked == null) {
      try {
        linked = BootstrapLink.keep(1,
            MethodHandles.lookup().findStatic(StringBootstrap.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = BootstrapLink.keep(1, null, BootstrapLink.failure(error));
      } catch (LinkageError error) {
        linked = BootstrapLink.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // The usual bootstrap shape of Lookup, name and MethodType, plus one String and one int
    // argument, returning a CallSite.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class, int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType stringType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(String.class, parameters);
  }

  private static String defaultDetails() {
    // Same steps as defaultLabel, but using cell 2 and its own int argument.
    BootstrapLink linked = BootstrapLink.cells.get(2);
    if (linked == null) {
      try {
        linked = BootstrapLink.keep(2,
            BootstrapLink.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "",
                1301736018),
            null);
      } catch (LinkageError error) {
        linked = BootstrapLink.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact();
    } catch (Throwable thrown) {
      throw BootstrapLink.pass(thrown);
    }
  }

  private static final class BootstrapLink {
    /**
     * Index 0 holds the label site, 1 the bootstrap handle, 2 the details site; a null cell has
     * not been linked yet.
     */
    private static final AtomicReferenceArray<BootstrapLink> cells = new AtomicReferenceArray<>(3);

    private final Object value;
    private final LinkageError error;

    private BootstrapLink(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    private static BootstrapLink keep(int cell, Object value, LinkageError error) {
      // compareAndSet keeps only the first entry stored in a cell; a thread that loses the race
      // returns the winner's entry, so every caller sees one result.
      cells.compareAndSet(cell, null, new BootstrapLink(value, error));
      return cells.get(cell);
    }

    private Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Calls the bootstrap with (lookup, name, type, extra...), then checks that it returned a
     * CallSite whose target type equals arguments[2], the requested type; Errors pass through and
     * any other throwable is wrapped in BootstrapMethodError.
     */
    private static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Requires a bootstrap whose first of at least two parameters is a Lookup, then passes its
     * result through an identity handle for the class in arguments[2], which casts or unboxes it
     * to that type or fails.
     */
    private static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    private static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError cause is returned as is; otherwise the exception kind selects
      // IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, for any other kind,
      // IncompatibleClassChangeError, each with the same message.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      // The cause becomes the original exception's own cause when it has one, else the exception
      // itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
