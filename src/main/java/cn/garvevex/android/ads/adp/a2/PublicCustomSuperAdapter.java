/*
 * Parses an ad server's JSON reply into a CustomAdInfo for subclasses, whose handle, click and
 * finish here do nothing. The keys id, img, img1, type, size and lnt are required; if any is
 * missing, the outer JSONException handler returns null. Every other key falls back to a default.
 * For ad types 2, 128 and 16, script URLs are fetched and cached in SharedPreferences. When the
 * advertised package is already installed, the reply can be swapped for a "spare" or "adc" ad
 * through a recursive parse. Last come image-size rewrites by png size, then the ad id on the
 * Ration and the impression and click lists pushed to the counters.
 */
package cn.garvevex.android.ads.adp.a2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.garvevex.android.ads.adp.AdsAdapter;
import cn.garvevex.android.ads.controller.AdsNetWorkHelper;
import cn.garvevex.android.ads.controller.adsmogoconfigsource.AdsConfigCenter;
import cn.garvevex.android.ads.itl.AdsConfigInterface;
import cn.garvevex.android.ads.model.obj.CustomAdInfo;
import cn.garvevex.android.ads.model.obj.Ration;
import cn.garvevex.android.ads.util.L;
import cn.garvevex.android.ads.util.RepeatCheck;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicCustomSuperAdapter extends AdsAdapter {
  private AdsConfigInterface configInterface;
  private AdsConfigCenter configCenter;
  /**
   * Set to the installed package name when an "adc" replacement ad is parsed.
   */
  protected String replacePkg;
  public int bannerWidthDp;
  public int bannerHeightDp;

  public PublicCustomSuperAdapter(AdsConfigInterface adsConfigInterface, Ration ration) {
    super(adsConfigInterface, ration);
  }

  /**
   * Null entries are skipped. Any JSONException yields null rather than a partial list, so
   * ["a","b"] gives [a, b] while a failure at index 1 gives null.
   */
  private static List<String> parseStringArray(JSONArray jsonArray) {
    List result = new ArrayList();
    try
    {
      for (int i = 0; i < jsonArray.length(); i++) {
        String str = jsonArray.getString(i);
        if (str != null)
          result.add(str);
      }
    }
    catch (JSONException e) {
      L.e("AdsMOGO SDK", "JSONException in parsing image JSON. This may or may not be fatal.", e);

      result = null;
    }
    return result;
  }

  protected final CustomAdInfo parseCustomAd(String jsonString) {
	 // Holds the "opt" value and is later reused as the screenshot loop index.
	 int j;
    L.i("AdsMOGO SDK", "jsonString:" + jsonString);
    CustomAdInfo customAdInfo = new CustomAdInfo();
    try {
      JSONObject jsonObject = new JSONObject(jsonString);
      // These three getString calls throw when a key is absent, which ends parsing with a null
      // result.
      customAdInfo.cid = jsonObject.getString("id");
      customAdInfo.imageLink = jsonObject.getString("img");
      customAdInfo.imageLink1 = jsonObject.getString("img1");
      this.configInterface = this.adsMogoConfigInterfaceReference.get();
      if (this.configInterface == null)
        return null;
      this.configCenter = this.configInterface.getAdsConfigCenter();
      if (this.configCenter == null)
        return null;

      // Only these three ad types download script content.
      if ((this.configCenter.getAdType() == 2) || (this.configCenter.getAdType() == 128) || (this.configCenter.getAdType() == 16))
        try
        {
          JSONArray js_urls = jsonObject.getJSONArray("jsurl");
          // If the activity is gone, this throws inside the enclosing try, and script loading is
          // skipped without error.
          SharedPreferences sharedPreferences = ((Activity) this.adsMogoConfigInterfaceReference.get().getActivityReference().get()).getSharedPreferences("adomogojs", Context.MODE_PRIVATE);
          if ((js_urls != null) && (js_urls.length() > 0)) {
            for (int jA = 0; jA < js_urls.length(); jA++) {
              String jsUrl = js_urls.getString(jA);
              L.e("AdsMOGO SDK", "ad js url ==  " + jsUrl);
              String ad_js = "";
              // The URL itself is the cache key. An empty cached value counts as a miss, so the
              // script is fetched again.
              if (TextUtils.isEmpty(sharedPreferences.getString(jsUrl, ""))) {
                L.e("AdsMOGO SDK", "ad js 从网络获取并缓存");
                AdsNetWorkHelper netWorkHelper = new AdsNetWorkHelper(5000);
                ad_js = netWorkHelper.getContentByGetType(jsUrl);
                // The result is written even when empty, and commit() writes synchronously. The
                // fetch returns the content directly, so parsing blocks while it runs.
                sharedPreferences.edit().putString(jsUrl, ad_js).commit();
              } else {
                L.e("AdsMOGO SDK", "ad js 缓存中读取");
                ad_js = sharedPreferences.getString(jsUrl, "");
              }
              // One empty script discards all earlier ones. With three URLs and an empty second
              // result, ad_js_list ends up empty.
              if (TextUtils.isEmpty(ad_js)) {
                L.e("AdsMOGO SDK", "ad js 存在异常");
                customAdInfo.ad_js_list = new ArrayList();
                break;
              }
              customAdInfo.ad_js_list.add(ad_js);
            }
          }
        } catch (Exception e) {
        }
      // From here on, optional keys use this pattern: a missing key or a wrong type leaves a
      // default value.
      try {
        customAdInfo.promptInstall = jsonObject.getInt("pit");
      } catch (Exception e) {
        customAdInfo.promptInstall = 0;
      }

      try {
        customAdInfo.cpapkg = jsonObject.getString("cpapkg");
      } catch (Exception e) {
        customAdInfo.cpapkg = "";
      }
      try {
        customAdInfo.cparurl = jsonObject.getString("cparurl");
      } catch (Exception e) {
        customAdInfo.cparurl = "";
      }
      try {
        customAdInfo.cpadurl = jsonObject.getString("cpadurl");
      } catch (Exception e) {
        customAdInfo.cpadurl = "";
      }
      try {
        customAdInfo.cpaiurl = jsonObject.getString("cpaiurl");
      } catch (Exception e) {
        customAdInfo.cpaiurl = "";
      }
      try
      {
        customAdInfo.cW = jsonObject.getInt("cw");
      } catch (Exception e) {
        customAdInfo.cW = 0;
      }
      try
      {
        customAdInfo.cH = jsonObject.getInt("ch");
      } catch (Exception e) {
        customAdInfo.cH = 0;
      }
      try
      {
        customAdInfo.dR = jsonObject.getString("dr");
      } catch (Exception e) {
        customAdInfo.dR = "1";
      }
      try {
        // isDialog is true only if all eight pop-up fields parse. If one fails, the fields read
        // before it stay set.
        JSONObject ad_pop = jsonObject.getJSONObject("ad_pop");
        customAdInfo.title = ad_pop.getString("title");
        customAdInfo.desc = ad_pop.getString("desc");
        customAdInfo.logo_h = ad_pop.getString("logo_H");
        customAdInfo.logo_l = ad_pop.getString("logo_L");
        customAdInfo.confirm = ad_pop.getString("confirm");
        customAdInfo.cancel = ad_pop.getString("cancel");
        customAdInfo.clk = ad_pop.getString("clk");
        customAdInfo.clktype = ad_pop.getInt("clktype");
        customAdInfo.isDialog = true;
      } catch (Exception e1) {
        customAdInfo.isDialog = false;
      }

      try
      {
        // ad_res_type stays 0 unless type, url, closable and ext all parse; clkUrl alone is
        // optional.
        JSONObject ad_res = jsonObject.getJSONObject("ad_res");
        customAdInfo.ad_res_type = ad_res.getInt("type");
        customAdInfo.ad_res_url = ad_res.getString("url");
        customAdInfo.ad_res_closable = ad_res.getInt("closable");
        customAdInfo.ad_res_ext = ad_res.getString("ext");
        try {
          customAdInfo.ad_res_clkUrl = ad_res.getString("clkUrl");
        } catch (Exception e) {
          customAdInfo.ad_res_clkUrl = "";
        }
      } catch (Exception e) {
        L.w("AdsMOGO SDK", "parsePublicCustomJsonString is ad_res error" + e);
        customAdInfo.ad_res_type = 0;
      }
      try
      {
        customAdInfo.ach = jsonObject.getInt("ach");
      } catch (Exception e) {
        customAdInfo.ach = 0;
      }

      try
      {
        customAdInfo.link = jsonObject.getString("lnk");
      } catch (Exception e) {
        customAdInfo.link = "";
      }

      // These three are required, so a reply without type, size or lnt returns null.
      customAdInfo.type = jsonObject.getInt("type");
      customAdInfo.ad_size = jsonObject.getString("size");
      customAdInfo.linkType = jsonObject.getInt("lnt");
      
        try {
        customAdInfo.pw = jsonObject.getInt("pw");
      } catch (Exception e) {
        customAdInfo.pw = 0;
      }
      try
      {
        customAdInfo.ph = jsonObject.getInt("ph");
      } catch (Exception e) {
        customAdInfo.ph = 0;
      }
      try
      {
        // Unlike the other optional keys, adText and launchType keep whatever CustomAdInfo holds
        // by default when absent.
        customAdInfo.adText = jsonObject.getString("text");
      }
      catch (Exception e)
      {
      }
      
      try
      {
        customAdInfo.launchType = jsonObject.getInt("lat");
      }
      catch (Exception e)
      {
      }
      
      try
      {
        // If "adt" is missing, "DisplayTime" is tried, and then an empty string is used.
        customAdInfo.adt = jsonObject.getString("adt");
      }
      catch (Exception e1) {
        try {
          customAdInfo.adt = jsonObject.getString("DisplayTime");
        }
        catch (Exception e)
        {
          customAdInfo.adt = "";
        }
      }

      try
      {
        customAdInfo.ade = jsonObject.getString("ade");
      } catch (Exception e) {
        customAdInfo.ade = "";
      }

      try {
        // The "apk" value is itself JSON text, parsed separately. A failure part way through keeps
        // the fields read so far.
        String apkJson = jsonObject.getString("apk");
        if (!TextUtils.isEmpty(apkJson)) {
          JSONObject apkObject = new JSONObject(apkJson);

          customAdInfo.al = apkObject.getInt("cpa");
          customAdInfo.pn = apkObject.getString("pn");
          customAdInfo.appName = apkObject.getString("name");
          customAdInfo.iconLink = apkObject.getString("icon");
          customAdInfo.appDes = apkObject.getString("des");
          JSONArray imageArray = apkObject.getJSONArray("img");
          customAdInfo.imageUrlList = parseStringArray(imageArray);
        }
      } catch (Exception e) {
      }
      try {
        // impUrlStrings keeps the raw text, for example "[\"u1\",\"u2\"]", and impUrls becomes
        // [u1, u2]. For "[]", impUrls is left unchanged.
        String impUrlString = jsonObject.getString("iurl");
        if (!TextUtils.isEmpty(impUrlString)) {
          customAdInfo.impUrlStrings = impUrlString;
          JSONArray arrayHttpLists = new JSONArray(impUrlString);
          int ihttpListSize = arrayHttpLists.length();
          ArrayList impUrlsTemp = new ArrayList();
          for (int k = 0;k < ihttpListSize;k++) {
            impUrlString = arrayHttpLists.getString(k);
            impUrlsTemp.add(impUrlString);
          }
          if (impUrlsTemp.size() > 0) {
            customAdInfo.impUrls = impUrlsTemp;
          }
        }
      } catch (Exception e)
        {}
      try
      {
        // Same handling as the impression list: raw text in clickUrlStrings and the parsed list
        // only when non-empty.
        String urls = jsonObject.getString("curl");
        if (!TextUtils.isEmpty(urls)) {
          customAdInfo.clickUrlStrings = urls;

          JSONArray clickUrlArray = new JSONArray(urls);
          
          int k = clickUrlArray.length();
          ArrayList clickUrlsTemp = new ArrayList();
          for (int m = 0; m < k; m++) {
            urls = clickUrlArray.getString(m);
            clickUrlsTemp.add(urls);
          }
          if (clickUrlsTemp.size() > 0)
            customAdInfo.clickUrls = clickUrlsTemp;
        }
      }
      catch (Exception e) {
      }
      try {
        customAdInfo.cc = jsonObject.getString("cc");
        // isCc records whether the key was present at all.
        customAdInfo.isCc = true;
      }
      catch (Exception e) {
        customAdInfo.isCc = false;
        customAdInfo.cc = "";
      }

      try
      {
        customAdInfo.isRm = jsonObject.getBoolean("rm");
      }
      catch (Exception e) {
        customAdInfo.isRm = false;
      }
      
      try {
        // The installed-package check runs only for linkType 2 with a package name. A missing
        // "opt" throws, which sets isExtend to false.
        if ((!TextUtils.isEmpty(customAdInfo.pn)) && (customAdInfo.linkType == 2)) {
          Activity activity = (Activity) this.adsMogoConfigInterfaceReference.get().getActivityReference().get();
          if (activity != null) {
            j = jsonObject.getInt("opt");
            // isExtend is set before the install check, so it stays true when the app is not
            // installed.
            customAdInfo.isExtend = true;
            if (RepeatCheck.isAppInstalled(activity, customAdInfo.pn)) {
              L.d("AdsMOGO SDK", "this app is installed,opt:" + j);
              if (j == 0) {
                String spareJson = jsonObject.getString("spare");
                L.d("AdsMOGO SDK", "排重:" + spareJson);
                // The spare JSON is parsed from scratch, including its own opt check. Its Ration
                // and counter updates replace this ad's, because this return skips the code below.
                return parseCustomAd(spareJson);
              }if (j == 1) {
                String adcJson = jsonObject.getString("adc");
                JSONObject adcObject = new JSONObject(adcJson);
                // The parent's id, size, ade and ach are copied in so the replacement reports
                // under the same ad id and sizing.
                adcObject.put("id", customAdInfo.cid);
                adcObject.put("size", customAdInfo.ad_size);
                adcObject.put("ade", customAdInfo.ade);
                adcObject.put("ach", customAdInfo.ach);
                String jsonString2 = adcObject.toString();
                this.replacePkg = customAdInfo.pn;
                L.d("AdsMOGO SDK", "使用另一个物料:" + jsonString2);
                return parseCustomAd(jsonString2);
              }
            }
          }
        }
      } catch (Exception e) {
        customAdInfo.isExtend = false;
      }

      // Ad type 128 keeps its links unchanged. pngSize 1 or 2 shrinks the icon from 76x76 to
      // 38x38. pngSize 3 prefers imageLink1, enlarges the icon to 60x60 and doubles screenshots
      // from 104x156 to 208x312. Any other value changes nothing.
      if (this.adsMogoConfigInterfaceReference.get().getAdsConfigCenter().getAdType() != 128)
        switch (this.adsMogoConfigInterfaceReference.get().getAdsConfigCenter().getPngSize()) {
        case 1:
          if (customAdInfo.iconLink != null) {
            customAdInfo.iconLink = customAdInfo.iconLink.replace("76x76", "38x38");
          }
          break;
        case 2:
          if (customAdInfo.iconLink != null) {
            customAdInfo.iconLink = customAdInfo.iconLink.replace("76x76", "38x38");
          }
          break;
        case 3:
          // imageLink1 is a required field, so it is never null here.
          if (!customAdInfo.imageLink1.equals("")) {
            customAdInfo.imageLink = customAdInfo.imageLink1;
          }
          if (customAdInfo.iconLink != null) {
            customAdInfo.iconLink = customAdInfo.iconLink.replace("76x76", "60x60");
          }
          if (customAdInfo.imageUrlList != null) {
            int size = customAdInfo.imageUrlList.size();
            for (j = 0; j < size; j++)
              customAdInfo.imageUrlList.set(j, ((String) customAdInfo.imageUrlList.get(j)).replace("104x156", "208x312"));
          }
          break;
        }
    }
    catch (JSONException e2)
    {
      L.w("AdsMOGO SDK", "parsePublicCustomJson Exception or not have ads " + e2);
      e2.printStackTrace();
      return null;
    }
    // The Ration takes the ad id as nid and gets tag "3" for linkType 2, otherwise "0".
    if (!TextUtils.isEmpty(customAdInfo.cid)) {
      getRation().nid = customAdInfo.cid;
      String rationType = "0";
      if (customAdInfo.linkType == 2) {
        rationType = "3";
      }
      getRation().tag = rationType;
    }
    try {
      // The banner counter wins when both exist. The lists passed may be null if the reply had
      // none.
      if (this.RIBAdcount != null) {
        this.RIBAdcount.setImpList(customAdInfo.impUrls);
        this.RIBAdcount.setClickList(customAdInfo.clickUrls);
      }
      else if (this.RIBInterstitialCount != null) {
        this.RIBInterstitialCount.setImpList(customAdInfo.impUrls);
        this.RIBInterstitialCount.setClickList(customAdInfo.clickUrls);
      }
    } catch (Exception e) {
      L.e("AdsMOGO SDK", "e:" + e.getMessage());
    }
    return customAdInfo;
  }

  public void onAdClosed() {
  }

  public void onAdShown() {
  }

  @Override
  public Ration click() {
    return null;
  }

  @Override
  public void finish() {
    
  }

  @Override
  public void handle() {
    
  }
}
