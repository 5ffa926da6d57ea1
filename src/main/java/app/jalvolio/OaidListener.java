package app.jalvolio;

import cn.com.elvodor.omronplus.vivo.WidgetApplication;

import app.card.animation.AppLog;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import text.StringUtils;

/**
 * Stores the OAID from the identifier SDK in WidgetApplication.oaid. The constructor argument
 * is not kept.
 */
public class OaidListener implements IIdentifierListener {
    public OaidListener(WidgetApplication widgetApplication) {
    }

    @Override
    public void OnSupport(boolean z, IdSupplier idSupplier) {
        WidgetApplication.oaid = idSupplier.getOAID();
        AppLog.debug("WidgetApplication", StringUtils.newBuilder("MdidSdkHelper OnSupport oaid  :  ").append(idSupplier.getOAID()).toString());
    }
}
