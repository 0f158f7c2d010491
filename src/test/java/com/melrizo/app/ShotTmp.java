package com.melrizo.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShotTmp {
    @Test public void shot() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] taps = System.getProperty("taps", "").split("\\|");
        int n = 0;
        for (String t : taps) { if (t.isEmpty()) continue; Play.tap(a, t); }
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/shot.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
}
