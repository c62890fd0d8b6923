/*
 * Contract for one bot session bound to a server profile: it supplies a Swing surface, launches
 * the client, connects and disconnects, reports game state snapshots and runs bot actions,
 * returning their results. Chat draining and item icons default to empty results. Closing the
 * session disconnects it, so try-with-resources ends the connection.
 */
package app.client;

import com.raldanor.api.ChatMessageEvent;
import com.raldanor.core.ActionResult;
import com.raldanor.core.BotAction;
import com.raldanor.core.GameState;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.ServerRuntimeState;

import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.swing.JComponent;

public interface BotSession extends AutoCloseable {
  ServerProfile profile();
  ServerRuntimeState runtimeState();

  JComponent surface();

  void launchClient();

  void connect();

  void disconnect();

  GameState snapshot();

  default List<ChatMessageEvent> drainChatMessages() {
    return List.of();
  }

  default Optional<BufferedImage> itemIcon(int itemId, int size) {
    return Optional.empty();
  }

  /**
   * The default is every EntityType except PACKETS, returned as an unmodifiable copy; a session
   * that can show packet overlays overrides this.
   */
  default Set<EntityType> supportedDebugOverlays() {
    EnumSet<EntityType> overlays = EnumSet.allOf(EntityType.class);
    overlays.remove(EntityType.PACKETS);
    return Set.copyOf(overlays);
  }

  ActionResult execute(BotAction action);

  @Override
  default void close() {
    disconnect();
  }
}
