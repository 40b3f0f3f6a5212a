package events;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventBusTest {

    /** Subscribes the way the screens do: EventBus 2 method names, registered with priority 10. */
    public static class Screen {
        final List<Object> received = new ArrayList<>();

        public void onEventMainThread(PointsChangedEvent e) {
            received.add(Looper.myLooper() == Looper.getMainLooper() ? e : "off main thread");
        }

        public void onEvent(SessionTimeoutEvent e) {
            received.add(e);
        }
    }

    @Test
    public void backgroundPostReachesMainThreadSubscriber() throws Exception {
        Screen screen = new Screen();
        EventBus.getDefault().register(screen, 10);
        try {
            PointsChangedEvent points = new PointsChangedEvent();
            Thread sync = new Thread(() -> EventBus.getDefault().post(points));
            sync.start();
            sync.join();
            shadowOf(Looper.getMainLooper()).idle();
            SessionTimeoutEvent timeout = new SessionTimeoutEvent("User is logged out");
            EventBus.getDefault().post(timeout);
            assertEquals(List.of(points, timeout), screen.received);
        } finally {
            EventBus.getDefault().unregister(screen);
        }
    }
}
