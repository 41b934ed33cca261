/*
 * Picks the request host prefix and domain suffix list from a test flag that is set once at class
 * load from a marker file. Both getters read that same flag, so they agree unless isTestModel is
 * reassigned.
 */
package cn.garvevex.android.ads.informationflow.util;

import java.io.File;
import java.util.ArrayList;

public class AdsRequestDomain {   
    public static boolean isTestModel = false;
 

    // test mode is switched on by the presence of a marker file on the sdcard
    static {
		try {
			File file = new File("/sdcard/Mogo/test.mogo");
			if (file.exists()) {
				isTestModel = true;
			} else {
				isTestModel = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
 

    private static ArrayList domains = new DomainList(new String[]{"com", "org", "mobi", "net"});
 

	public static String batchPath = "/batch.ashx";

    

    public static String getHostPrefix() {
        if (isTestModel) {
            return "himogo.";
        }
        return "adsmogo.";
    }
 

    public static ArrayList getDomains() {
        if (isTestModel) {
            // Test mode gets a fresh single-entry list on each call.
            return new DomainList(new String[]{"com"});
        }
        return domains;
    }
 
}
