package jp.co.melvovo.android.localplayer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.greenrobot.event.EventBus;
import jp.co.melvovo.android.localplayer.service.MediaControlEvent;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {
    public static class Page {
        int received;

        public void onEvent(MediaControlEvent event) {
            received++;
        }
    }

    @Test
    public void processStartsWithTheApplicationBusAndImageLoader() {
        assertSame(RuntimeEnvironment.getApplication(), MyApplication.getInstance());
        assertTrue(ImageLoader.getInstance().isInited());

        // A list page registers on both buses; a player event reaches it once, through the app bus.
        Page page = new Page();
        EventBus.getDefault().register(page);
        MyApplication.getEventBus().register(page);
        MyApplication.getEventBus().post(new MediaControlEvent(MediaControlEvent.EventType.STOP));
        EventBus.getDefault().unregister(page);
        MyApplication.getEventBus().unregister(page);
        assertEquals(1, page.received);
    }
}
