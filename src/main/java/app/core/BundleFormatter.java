package app.core;

import android.os.Bundle;

import java.util.Set;

public class BundleFormatter {
    /**
     * This method is for user to print out the Infomation in the given Bundle.
     * @param bundle bundle is the Bundle needs to be analyzed
     * @return A String represents the Infomation in the given Bundle
     */
    public static synchronized String dump(Bundle bundle) {
        // Recurses into nested bundles; a null bundle throws. {a=1, b={c=2}} gives "Bundle { a =>
        // 1; b => Bundle { c => 2; }   }  ", in keySet order.
        StringBuffer info = new StringBuffer();
        info.append("Bundle {");
        Set<String> keys = bundle.keySet();
        for(String key : keys){
            if (bundle.get(key) instanceof Bundle)
                info.append(" ").append(key).append(" => ").append(dump(bundle.getBundle(key)));
            else
                info.append(" ").append(key).append(" => ").append(bundle.get(key)).append(";");
        }
        info.append(" }  ");
        return info.toString();
    } 
}
