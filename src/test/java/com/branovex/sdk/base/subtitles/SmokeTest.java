package com.branovex.sdk.base.subtitles;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void vtt() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        SubtitlesView v = new SubtitlesView(a);
        v.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1280, 720);
        v.parse("text/vtt", "WEBVTT\n\n00:00.000 --> 00:01.000\nHello <b>bold</b> &amp; world\n\n00:02.000 --> 00:03.000\nSecond\n", "", 0);
        v.update(500000);
        Bitmap b = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        int n = 0, minx=9999, maxx=0, miny=9999, maxy=0;
        for (int y = 0; y < 720; y++) for (int x = 0; x < 1280; x++) if (b.getPixel(x, y) != 0) { n++; minx=Math.min(minx,x); maxx=Math.max(maxx,x); miny=Math.min(miny,y); maxy=Math.max(maxy,y);}
        System.out.println("pixels " + n + " box " + minx + "," + miny + "-" + maxx + "," + maxy);
        assertTrue(n > 0);
    }
}
