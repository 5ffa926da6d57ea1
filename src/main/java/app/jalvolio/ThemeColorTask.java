package app.jalvolio;

import cn.com.elvodor.omronplus.vivo.R;

import java.util.Objects;

/**
 * Runs later as a Runnable; a null host throws before d.e.a.f_2.l is called.
 */
public final class ThemeColorTask implements Runnable {
    public final BaseActivity host;
    public final int colorRes;

    public ThemeColorTask(BaseActivity baseActivity, int colorRes) {
        this.host = baseActivity;
        this.colorRes = colorRes;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int colorRes = this.colorRes;
        BaseActivity baseActivity = this.host;
        Objects.requireNonNull(baseActivity);
        d.e.a.f_2 bar = d.e.a.f_2.l(baseActivity);
        bar.j(true, 0.2f);
        d.e.a.b_2 params = bar.l_2;
        params.k = true;
        // r keeps any nonzero value already set; only 0 becomes 4.
        if (bar.r == 0) {
            bar.r = 4;
        }
        int color = bar.a.getColor(colorRes);
        params.a = color;
        int whiteColor = bar.a.getColor(R.color.white);
        d.e.a.b_2 navigationParams = bar.l_2;
        navigationParams.b = whiteColor;
        navigationParams.e = true;
        d.b.o.t0();
        Objects.requireNonNull(bar.l_2);
        d.e.a.b_2 alphaParams = bar.l_2;
        alphaParams.f = true;
        alphaParams.h = 0.2f;
        alphaParams.g = true;
        alphaParams.i = 0.2f;
        // Called last, after every field of l_2 has been written.
        bar.e();
    }
}
