package com.alvenix.fiyta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (README): the app from its launcher screen as a new user meets it, with the cloud and
 * watch stand-ins: splash, welcome guide, sign-in, the watch found and bound, the profile, home
 * and its tabs. Prints each screen's name and visible texts; with -Dstart.png=DIR it also writes a
 * PNG of each screen there. Run by `mvn test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private final String pngs = System.getProperty("start.png");
    private int shown;
    private Toast lastToast;

    @Test
    public void walk() throws Exception {
        AppHost host = new AppHost();
        host.onScreen = this::show;
        host.watch("C0:FF:EE:00:08:01");
        try {
            Activity login = host.guide(host.launch());
            host.signIn(login, System.getProperty("start.account", "newuser"));
            Activity home = host.profile(host.bind(host.next()));
            ViewPager tabs = home.findViewById(R.id.viewPager);
            int[] tab = {R.id.movementTextView, R.id.cardTextView};
            for (int i = 0; i < tab.length; i++) {
                home.findViewById(tab[i]).performClick();
                host.wait(1000);
                tabs.computeScroll(); // the page's scroll ends as a drawn frame would end it
                host.wait(100);
                show(home);
            }
        } catch (Throwable stopped) {
            System.out.println("the walk stops: " + stopped);
        } finally {
            host.stop();
        }
    }

    private void show(Activity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<String>();
        AppHost.texts(screen.getWindow().getDecorView(), texts);
        System.out.println("== " + screen.getClass().getName() + "\n   " + String.join(" | ", texts));
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            texts.clear();
            AppHost.texts(toast.getView(), texts);
            System.out.println("   toast: " + String.join(" | ", texts));
            lastToast = toast;
        }
        if (pngs != null) {
            View root = screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File(pngs, String.format("%02d-%s.png", ++shown, screen.getClass().getSimpleName()));
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                System.out.println("   no picture: " + e);
                return;
            }
            System.out.println("   " + file);
        }
    }
}
