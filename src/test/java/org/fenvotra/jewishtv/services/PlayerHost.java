package org.fenvotra.jewishtv.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.fenvotra.jewishtv.models.Article;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for PlayerService: creates it, hands its binder to the screens that bind,
 * and delivers the intents the screens start it with.
 */
public class PlayerHost {

    public final ServiceController<PlayerService> controller = Robolectric.buildService(PlayerService.class).create();
    public final PlayerService service = controller.get();
    public final PlayerService.PlayerServiceBinder binder = (PlayerService.PlayerServiceBinder) service.onBind(new Intent());

    public PlayerHost() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), binder);
    }

    /**
     * Starts the article as the video screen does.
     */
    public void play(Article article) {
        Intent intent = new Intent().putExtra("article", article).putExtra("article_id", article.getId());
        service.onStartCommand(intent, 0, 1);
    }

    /**
     * Hands every intent started for the service to it, in order.
     */
    public void deliverStarts() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, 1);
        }
    }
}
