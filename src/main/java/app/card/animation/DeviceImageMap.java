/*
 * Maps device model names to mipmap drawable ids through a table the static block fills once, when
 * the class loads. getImageResource upper-cases the name before the lookup, so keys must be stored
 * in upper case, and it returns 0 for a null, empty or unknown name.
 */
package app.card.animation;

import android.text.TextUtils;

import cn.com.elvodor.omronplus.vivo.R;

import java.util.HashMap;

public class DeviceImageMap {
    public static HashMap<String, Integer> imageIds = new HashMap<>();
    static {
        imageIds.put("J750", R.mipmap.j750);
        imageIds.put("J751", R.mipmap.j751);
        imageIds.put("U18", R.mipmap.u18);
        imageIds.put("T50", R.mipmap.t50);
        imageIds.put("J760", R.mipmap.j760);
        imageIds.put("J761", R.mipmap.j761);
        imageIds.put("U36T", R.mipmap.u36t);
        imageIds.put("U36J", R.mipmap.u36j);
        imageIds.put("J732", R.mipmap.j732);
        imageIds.put("U32", R.mipmap.u32);
        imageIds.put("U32K", R.mipmap.u32k);
        imageIds.put("J730", R.mipmap.j730);
        imageIds.put("J735", R.mipmap.j735);
        imageIds.put("J738", R.mipmap.j738);
        imageIds.put("HEM-6231T", R.mipmap.hem_6231t);
    }
    public static int getImageResource(String deviceName) {
        if (TextUtils.isEmpty(deviceName)) {
            return 0;
        }
        // Example: "hem-6231t" becomes "HEM-6231T" and matches, but "J750 " does not match because
        // the name is not trimmed.
        deviceName = deviceName.toUpperCase();
        Integer id = imageIds.get(deviceName);
        if (id != null){
            return id;
        }
        return 0;
    }
}
