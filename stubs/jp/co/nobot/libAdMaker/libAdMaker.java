// Stand-in for the AdMaker ad SDK, which is not served: this view shows a plain "AD"
// placeholder, fetches nothing and only stores what it is given.
package jp.co.nobot.libAdMaker;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class libAdMaker extends View {
    public String a;
    public String b;

    private Activity activity;
    private String url;
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    public libAdMaker(Activity activity) {
        super(activity);
        this.activity = activity;
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(32);
    }

    /** Stores the hosting activity. */
    public void a(Activity activity) {
        this.activity = activity;
    }

    /** Stores the ad page URL; nothing is fetched. */
    public void a(String url) {
        this.url = url;
    }

    /** Starts the ad in the real SDK; here it only redraws the placeholder. */
    public void a() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.DKGRAY);
        float y = getHeight() / 2f - (text.descent() + text.ascent()) / 2f;
        canvas.drawText("AD", getWidth() / 2f, y, text);
    }
}
