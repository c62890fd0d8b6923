package com.raldanor.core.adapter;

import com.raldanor.core.ServerProfile;
import com.raldanor.ui.DashboardFrame;

import java.util.List;

/**
 * Runs a server's game client as its own process: {@code java ... -jar client.jar} in the
 * profile's working directory.
 */
public final class GameClientProcessAdapter extends AbstractProcessServerAdapter {
    public GameClientProcessAdapter(ServerProfile profile, DashboardFrame.UiLogSink logSink) {
        super(profile, logSink);
    }

    @Override
    protected List<String> buildCommand() {
        return buildLaunchCommand(ClientLocations.clientJar(getProfile()));
    }
}
