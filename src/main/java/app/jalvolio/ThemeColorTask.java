package app.jalvolio;

import cn.com.elvodor.omronplus.vivo.R;

import com.gyf.immersionbar.ImmersionBar;

import java.util.Objects;

/**
 * Runs later as a Runnable; a null host throws before ImmersionBar.with is called.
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
        ImmersionBar bar = ImmersionBar.with(baseActivity);
        bar.statusBarDarkFont(true, 0.2f);
        bar.fitsSystemWindows(true);
        bar.statusBarColor(colorRes);
        bar.navigationBarColor(R.color.white);
        bar.navigationBarDarkIcon(true);
        bar.autoDarkModeEnable(true, 0.2f);
        // Called last, after every setting above.
        bar.init();
    }
}
