/*
 * Fetches one server-to-server interstitial ad, turns its XML reply into an S2sAdResponse, and
 * shows it as a popup dialog, a rich-media or plain web view, or a video activity, then routes
 * each click by its landing-action type. handle() reads per-config extras, captures the user
 * agent, starts a timeout and launches S2sRequestTask on a new thread. buildRequestUrl,
 * buildParams and postS2sRequest form a signed POST, and parseS2sXml reads the reply. loadS2sAd
 * builds the view and reports the result, showInterstitialAd displays it later, and handleClickUrl
 * acts on clicks. The steps share mutable fields (s2sResponse, webView, isPopup, jsFlag, appId,
 * rationKey, macAddress and the ration's nid and type), so they have to run in that order, and a
 * failure puts the ration's original nid and type back.
 */
package cn.garvevex.android.ads.adp.a2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import cn.garvevex.android.ads.adp.AdClickHandler;
import cn.garvevex.android.ads.adp.AdsAdapter;
import cn.garvevex.android.ads.av.AdWebView2;
import cn.garvevex.android.ads.av.AdsFloatingDialog;
import cn.garvevex.android.ads.av.AdsWebView;
import cn.garvevex.android.ads.av.ShowFullScreenDialog;
import cn.garvevex.android.ads.av.ShowInfoDialog;
import cn.garvevex.android.ads.controller.AdapterRegistry;
import cn.garvevex.android.ads.controller.AdapterRegistry2;
import cn.garvevex.android.ads.controller.AdsNetWorkHelper;
import cn.garvevex.android.ads.controller.adsmogoconfigsource.AdsConfigCenter;
import cn.garvevex.android.ads.encryption.MD5;
import cn.garvevex.android.ads.itl.AdsConfigInterface;
import cn.garvevex.android.ads.itl.AdsInterstitialCore;
import cn.garvevex.android.ads.itl.DialogAdView;
import cn.garvevex.android.ads.itl.InterstitialRegistry;
import cn.garvevex.android.ads.model.obj.Extra;
import cn.garvevex.android.ads.model.obj.Ration;
import cn.garvevex.android.ads.model.obj.S2sAdResponse;
import cn.garvevex.android.ads.mriad.view.AdsRMWebView;
import cn.garvevex.android.ads.util.AdsLog;
import cn.garvevex.android.ads.util.AdsRequestDomain;
import cn.garvevex.android.ads.util.AdsScreenCalc;
import cn.garvevex.android.ads.util.AdsUtil;
import cn.garvevex.android.ads.util.AdsUtilTool;
import cn.garvevex.android.ads.util.GetUserInfo;
import cn.garvevex.android.ads.util.RepeatCheck;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Adapter for one S2S interstitial ration. The instance keeps the parsed reply and the built view
 * from request to show, and it is handed by reference to the dialogs, listeners and registries it
 * creates.
 */
public class AdsItlAdapter extends AdsAdapter {

	/**
	 * Set in handle() from the config's activity reference; buildRequestUrl reads device ids
	 * through it, so handle() has to run first.
	 */
	private Activity activity;

	private String appId;
	private String rationKey;
	private String macAddress;

	/**
	 * Snapshot of the ration's nid taken at construction. sendInterstitialRequestResult(false)
	 * writes it back, because parseS2sXml may overwrite the ration's nid with the reply's adid.
	 */
	private String initialNid = "";
	/**
	 * Snapshot of the ration's type, restored on failure because parseS2sXml writes the reply's
	 * top-level <type> into the ration.
	 */
	private int initialType = 0;
	/**
	 * Starts as extra.ach from handle(). showInterstitialAd replaces it with the reply's ach times
	 * 1000 when that is nonzero, so ach 5 becomes 5000. It is passed to ShowFullScreenDialog, and
	 * a value of zero means startThread() is never called.
	 */
	private int closeDelay = 0;
	/**
	 * Taken from extra.ib in handle() and passed unchanged to ShowFullScreenDialog.
	 */
	private int showInterval = 1;

	/**
	 * Set only in buildParams from the screen orientation. showInterstitialAd reads it to pick the
	 * scaling axes, so the request has to have been built before the ad is shown.
	 */
	private boolean isHorizontal = false;

	/**
	 * Filled in handle() before the request thread starts, because buildParams sends it as P11; it
	 * stays empty if the WebView cannot be created.
	 */
	private String userAgent = "";
	/**
	 * Nine %s slots, in order: second-level domain, third-level domain, the fixed segment "330",
	 * appId, ration type, imei, android id, mac without colons and device uuid.
	 */
	private String requestUrlTemplate = "https://api2.%s%s/ad/%s/%s/%s?imei=%s&anid=%s&mac=%s&uuid=%s";
	String urlTemplate = "%s://%s.%s.example";

	/**
	 * The parsed reply. It is null until the request task stores it, and loadS2sAd,
	 * showInterstitialAd, handleClickUrl and the tracker calls all read it.
	 */
	S2sAdResponse s2sResponse;

	/**
	 * Set to true when parseS2sXml meets an <ad_pop> element inside the root; the element's text
	 * is never read. Once true, the popup path is taken instead of any web view.
	 */
	boolean isPopup = false;

	/**
	 * Created only on the non-rich-media display path. closeInterstitialAD and handleClickUrl
	 * close it only when it is non-null.
	 */
	private ShowFullScreenDialog fullScreenDialog;
	/**
	 * Created only for rich-media ads (rm == 1) in showInterstitialAd and dismissed in
	 * closeInterstitialAD.
	 */
	AdsFloatingDialog floatingDialog;

	/**
	 * The DialogAdView singleton, fetched in loadS2sAd only for popup ads; showInterstitialAd
	 * calls show() on it when isPopup is set.
	 */
	DialogAdView interstitialManager;

	/**
	 * May be null if the config lookup failed in handle(). loadS2sAd, loadCachedJs and
	 * handleClickUrl call it without a null check.
	 */
	AdsConfigCenter configCenter;

	/**
	 * Either an AdsRMWebView (rich media) or an AdWebView2 (plain). Tracker calls throughout are
	 * guarded by instanceof AdWebView2, so they do nothing for rich-media views.
	 */
	WebView webView;

	/**
	 * Script bodies injected by sendJsHandshake, which iterates this list directly. loadCachedJs
	 * has to assign it first.
	 */
	private List jsList = null;

	/**
	 * Screen density, set in handle() and again in s2sShowApiAd; buildParams sends it as P30.
	 */
	double density;

	// 1 when the ad html contains the load marker, 0 otherwise
	int jsFlag = -1;
	
	int retryCount = 0;

	/**
	 * Built with a reference to this adapter so that AdsItlHandler can call back into it.
	 */
	public Handler handler = new AdsItlHandler(this);
	
	/**
	 * Records the ration's nid and type before any reply can change them, so that failures can
	 * restore them.
	 */
	public AdsItlAdapter(AdsConfigInterface adsConfigInterface, Ration ration) {
		super(adsConfigInterface, ration);

		initialNid = ration.nid;
		initialType = ration.type;
		
		AdsLog.d("LumoraKit", "start AdsItlAdapter");
	}

	/**
	 * Runs two parses. parsePnOpt first reads the pn and opt values; when pn names an installed
	 * app, opt selects a variant of the reply (0 keeps only the <ad2> block, 1 reads
	 * ad_url2/ad_html2). A pull parse then fills an S2sAdResponse, builds the network rations and,
	 * when rm is 1, fetches the ad_url body over the network on the calling thread. It returns
	 * null when there is no root element or when the opt rules reject the reply.
	 */
	public final S2sAdResponse parseS2sXml(String entityContentXml)
			throws IOException, XmlPullParserException {

		AdsLog.v("LumoraKit", "s2s parseS2sXml:" + entityContentXml);

		String pn = "";
		String opt = "";
		int flag = 0;

		// Null when the pre-parse threw or found no root element; pn and opt then stay empty and
		// the variant logic below is skipped.
		PnOptParseResult pnOptParseResult = parsePnOpt(new ByteArrayInputStream(
				entityContentXml.getBytes()), "pn", "opt");
		if (null != pnOptParseResult) {
			pn = pnOptParseResult.getPn();
			opt = pnOptParseResult.getOpt();
		}

		AdsLog.e("LumoraKit","pn == "+pn+" opt == "+opt);
		// Both values must be present and pn must be installed. A non-numeric opt makes
		// Integer.parseInt throw NumberFormatException out of this method.
		if (!TextUtils.isEmpty(pn) && !TextUtils.isEmpty(opt)) {
			if (RepeatCheck.isAppInstalled((Context) adsMogoConfigInterfaceReference.get().getActivityReference().get(),pn)) {

				String tag = "";

		        switch(Integer.parseInt(opt)) {
		            case 0 :
		            	tag = "<ad2>";
		            	if(entityContentXml.indexOf(tag) != -1){
		    				// Takes the text between the first <ad2> and the next </ad2>. For
		    				// example "...<ad2><ad_url>u</ad_url></ad2>" yields
		    				// "<ad_url>u</ad_url>".
		    				String removeAd2 = entityContentXml.split(tag)[1].split("</ad2>")[0];
		            		// Rebuilds the whole document as a root with status 1 around the
		            		// extracted block, so only the <ad2> fields are parsed. flag 0 keeps
		            		// the plain ad_url/ad_html tags active.
		            		entityContentXml = "<?xml version=\"1.0\"?>" + "<MogoADJson xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" + "<status>1</status>" +removeAd2+"</MogoADJson>";
		            		AdsLog.d("LumoraKit", "Remove duplicate  : "+entityContentXml);
		            		flag = 0;
		    			} else {
		    				AdsLog.e("LumoraKit", "Remove duplicate : "+"ad2 does not exist");
		    				// With opt 0 a reply that has no <ad2> block is rejected outright.
		    				return null;
		    			}
		        		break ;
		            case 1 :
		        		// With opt 1 it is enough for either ad_url2 or ad_html2 to be present.
		        		// flag 1 then makes the parse read those tags and ignore the plain
		        		// ad_url/ad_html tags.
		        		if(entityContentXml.indexOf("<ad_url2>") != -1 &&
		        				entityContentXml.indexOf("<ad_html2>") != -1){
		        			AdsLog.d("LumoraKit", "Download extensions : ad_url2 and ad_html2 is exist ");
		        			flag = 1;
		        		} else if(entityContentXml.indexOf("<ad_url2>") != -1){
		        			AdsLog.d("LumoraKit", "Download extensions : ad_url2 is exist ");
		        			flag = 1;
		        		} else if(entityContentXml.indexOf("<ad_html2>") != -1){
		        			AdsLog.d("LumoraKit", "Download extensions : ad_html2 is exist ");
		        			flag = 1;
		        		} else {
		        			AdsLog.e("LumoraKit", "Download extensions : ad_url2 and ad_html2 not exist");
		        			return null;
		        		}
		        		break ;
		            // Any other opt leaves flag at 0 and the document unchanged.
		            default:
		            	break ;
		        }
			} else {
				AdsLog.e("LumoraKit","未安装");
			}
		}

		// Whatever opt did, any remaining <ad2> block is cut out before parsing so its fields
		// cannot overwrite the main ones. The inner text is removed first and then the now-empty
		// <ad2></ad2> pair. After the opt 0 rebuild there is no <ad2> tag left, so this step is
		// skipped.
		if (entityContentXml.indexOf("<ad2>") != -1) {
			String tag = "<ad2>";
			String removeAd2 = entityContentXml.split(tag)[1].split("</ad2>")[0];
			entityContentXml = entityContentXml.replace(removeAd2, "");
			entityContentXml = entityContentXml.replace(tag + "</ad2>", "");
		}
		
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new ByteArrayInputStream(entityContentXml.getBytes()), "UTF-8");
		// Created only when the root element starts. Every other branch requires it to be
		// non-null, so tags before the root are ignored.
		S2sAdResponse entity = null;
		// list the next <url> belongs to: 0 imp_url, 1 clk_url, 2 ad_res, 3 jsurl, 4 images
		int urlSection = -1;
		// 2 while inside <ad_res>, where <type> is the video type
		int resSection = -1;
		// Tags read with nextText() leave the parser on their own end tag, and the parser.next()
		// at the bottom then moves past it. Their END_TAG events therefore never reach the switch;
		// only containers and tags that were not read, such as </ad_res> or </nw>, do.
		int eventType = parser.getEventType();
		Ration network = null;
		HashMap conditionMap = null;

		AdsLog.i("LumoraKit", "PullParseXML start");
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String currentTagName = parser.getName();

			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:

				break;
			case XmlPullParser.START_TAG: {

				if ("MogoADJson".equals(currentTagName)) {
					entity = new S2sAdResponse();
				} else if ("status".equals(currentTagName) && null != entity) {
					entity.setStatus(Integer.parseInt(parser.nextText()));
				} else if ("pit".equals(currentTagName) && null != entity) {
					entity.setPromptInstall(Integer.parseInt(parser.nextText()));
				} else if ("ad_url".equals(currentTagName) && null != entity && flag == 0) {
					entity.setAd_url(parser.nextText());
				} else if ("ad_html".equals(currentTagName) && null != entity && flag == 0) {
					entity.setAd_html(parser.nextText());
				} else if ("ad_pop".equals(currentTagName) && null != entity) {
					isPopup = true;
				} else if ("title".equals(currentTagName) && null != entity) {
					entity.setTitle(parser.nextText());
				} else if ("desc".equals(currentTagName) && null != entity) {
					entity.setDesc(parser.nextText());
				} else if ("logo_H".equals(currentTagName) && null != entity) {
					entity.setLogo_h(parser.nextText());
				} else if ("logo_L".equals(currentTagName) && null != entity) {
					entity.setLogo_l(parser.nextText());
				} else if ("confirm".equals(currentTagName) && null != entity) {
					entity.setConfirm(parser.nextText());
				} else if ("cancel".equals(currentTagName) && null != entity) {
					entity.setCancel(parser.nextText());
				} else if ("clk".equals(currentTagName) && null != entity) {
					entity.setClk(parser.nextText());
				} else if ("clktype".equals(currentTagName) && null != entity) {
					entity.setClktype(parser.nextText());
				} else if ("ad_url2".equals(currentTagName) && null != entity && flag == 1) {
					entity.setAd_url(parser.nextText());
					entity.setDownloadExtension(true);
				}  else if ("ad_html2".equals(currentTagName) && null != entity && flag == 1) {
					entity.setAd_html(parser.nextText());
					entity.setDownloadExtension(true);
				} else if ("la_type".equals(currentTagName) && null != entity) {
					entity.setLa_type(Integer.parseInt(parser.nextText()));
				} else if ("la_type2".equals(currentTagName) && null != entity) {
					entity.setLa_type2(Integer.parseInt(parser.nextText()));
				} else if ("wh".equals(currentTagName) && null != entity) {
					entity.setWh(parser.nextText());
				} else if ("rm".equals(currentTagName) && null != entity) {
					entity.setRm(Integer.parseInt(parser.nextText()));
				} else if ("sid".equals(currentTagName) && null != entity) {
					entity.setSid(parser.nextText());
				} else if ("adid".equals(currentTagName) && null != entity) {
					entity.setAdid(parser.nextText());
				} else if ("adsize".equals(currentTagName) && null != entity) {
					entity.setAdSize(Integer.parseInt(parser.nextText()));
				} else if ("name".equals(currentTagName) && null != entity) {
					entity.setTitle(parser.nextText());
				} else if ("ach".equals(currentTagName) && null != entity) {
					entity.setAch(Integer.parseInt(parser.nextText()));
				} else if ("imp_url".equals(currentTagName) && null != entity) {
					urlSection = 0;
				} else if ("clk_url".equals(currentTagName) && null != entity) {
					urlSection = 1;
				} else if ("jsurl".equals(currentTagName) && null != entity) {
					urlSection = 3;
				} else if ("durl".equals(currentTagName) && null != entity) {
					entity.setDurl(parser.nextText());
				} else if ("iurl".equals(currentTagName) && null != entity) {
					entity.setIurl(parser.nextText());
				} else if ("rurl".equals(currentTagName) && null != entity) {
					entity.setRurl(parser.nextText());
				} else if ("pkg".equals(currentTagName) && null != entity) {
					entity.setPkg(parser.nextText());
				} else if ("ad_res".equals(currentTagName) && null != entity) {
					urlSection = 2;
					resSection = 2;
				} else if ("type".equals(currentTagName) && null != entity) {
					// Inside <ad_res> the value is the video type (8 selects the video activity in
					// showInterstitialAd). Anywhere else it is the ad type and is also written
					// into the ration, which sendInterstitialRequestResult restores on failure.
					switch (resSection) {
					case 2:
						entity.setVideoType(Integer.parseInt(parser.nextText()));
						break;
					default:
						entity.setType(Integer.parseInt(parser.nextText()));
						getRation().type = entity.getType();
						break;
					}
				} else if ("closable".equals(currentTagName) && null != entity) {
					entity.setVideoClosable(Integer.parseInt(parser.nextText()));
				} else if ("clkUrl".equals(currentTagName) && null != entity) {
					entity.setVideoClkUrl(parser.nextText());
				} else if ("ext".equals(currentTagName) && null != entity) {
					entity.setVideoExt(parser.nextText());
				} else if ("url".equals(currentTagName) && null != entity) {
					// Routes the URL by the current section. Lists are created lazily on the first
					// URL, except images, whose list <images> already created. With urlSection
					// still -1, the URL is dropped.
					switch (urlSection) {
					case 0:
						if (entity.getImp_url() == null) {
							ArrayList imp_urls = new ArrayList<String>();
							imp_urls.add(parser.nextText());
							entity.setImp_url(imp_urls);
						} else {
							entity.getImp_url().add(parser.nextText());
						}
						break;
					case 1:
						if (entity.getClk_url() == null) {
							ArrayList clk_urls = new ArrayList<String>();
							clk_urls.add(parser.nextText());
							entity.setClk_url(clk_urls);
						} else {
							entity.getClk_url().add(parser.nextText());
						}
						break;
					case 2:
						entity.setVideoUrl(parser.nextText());
						break;
					case 3:
						if (entity.getMogo_adjs_url() == null) {
							ArrayList urls = new ArrayList<String>();
							urls.add(parser.nextText());
							entity.setMogo_adjs_url(urls);
						} else {
							entity.getMogo_adjs_url().add(parser.nextText());
						}
						break;
					case 4:
						if (null ==entity.getAppImage()) {
							List appImages = new ArrayList<String>();
							appImages.add(parser.nextText());
							entity.setAppImage(appImages);
						} else {
							entity.getAppImage().add(parser.nextText());
						}
						break;
					default:
						break;
					}
					
				} else if ("ssid".equals(currentTagName) && null != entity) {
					entity.setSsid(parser.nextText());
				} else if ("networks".equals(currentTagName) && null != entity) {
					// A <networks> tag is needed before any <nw>; otherwise the network list is
					// null and finished rations are silently not added.
					entity.setNetworks(new ArrayList<Ration>());
				} else if ("nw".equals(currentTagName) && null != entity) {

					// Starts a network ration whose type is the first attribute's value minus
					// 2000, whatever that attribute's name; for example "2005" gives type 5. The
					// new condition map turns on the catch-all branch below for its children.
					network = new Ration();
					network.type = Integer.parseInt(parser.getAttributeValue(0)) - 2000;
					conditionMap = new HashMap<String, String>();
				} else if ("lat".equals(currentTagName) && null != entity) {
					entity.setLat(parser.nextText());
				} else if ("package".equals(currentTagName) && null != entity) {
					entity.setPn(parser.nextText());
				} else if ("icon".equals(currentTagName) && null != entity) {
					entity.setAppIcon(parser.nextText());
				} else if ("des".equals(currentTagName) && null != entity) {
					entity.setApp_desc(parser.nextText());
				} else if ("images".equals(currentTagName) && null != entity) {
					entity.setAppImage(new ArrayList<String>());
					urlSection = 4;
				} else if (null != conditionMap && null != entity) {
					conditionMap.put(currentTagName, parser.nextText());
				}
				break;
			}
			case XmlPullParser.END_TAG: {
				// Any unread end tag ends the <ad_res> scope, so a <type> after a nested container
				// inside ad_res counts as the ad type.
				resSection = -1;

				if (null != conditionMap) {

					String condition = "";
					// With several conditions the key becomes a JSON object of all of them; with
					// exactly one it is just that value. For example {key=abc} gives "abc", and
					// {a=1, b=2} gives a JSON string such as {"a":"1","b":"2"}.
					if (conditionMap.size() > 1) {
						condition = toJsonString(conditionMap);
					} else {
						Iterator<String> iterator = conditionMap.keySet().iterator();

						if (iterator.hasNext()) {
							String key = iterator.next();
							condition = (String) conditionMap.get(key);
						}
					}

					// A network with an empty condition, or a null one from a failed JSON
					// conversion, is dropped.
					if (!TextUtils.isEmpty(condition)) {
						if (null != network) {
							network.key = condition;
							ArrayList networkList = (ArrayList) entity.getNetworks();

							if (null != networkList) {
								networkList.add(network);
							}
						}
					}
					// Clearing and nulling the map turns the catch-all branch off until the next
					// <nw>.
					conditionMap.clear();
					conditionMap = null;
					resSection = -1;
				}
			}
				break;
			}
			eventType = parser.next();
		}
		AdsLog.i("LumoraKit", "PullParseXML end");
		// For rich media with an ad_url, the page body is fetched now and kept as rmHtml, which
		// loadS2sAd rewrites and loads. Any error here is only logged and leaves rmHtml unset.
		try {
			if (entity.getRm() == 1 && !TextUtils.isEmpty(entity.getAd_url())) {
				AdsNetWorkHelper requestHelper = new AdsNetWorkHelper();
				String html = requestHelper.getContentByGetType(entity.getAd_url());
				entity.setRmHtml(html);
				AdsLog.e("LumoraKit", "adurl to rehtml");
			}
		} catch (Exception e) {
			e.printStackTrace();
			AdsLog.e("LumoraKit", "adurl to rehtml err:" + e);
		}

		try {
			if (null != entity) {
				// For types 1027 and 2027 the reply's adid becomes the ration's nid, which
				// sendInterstitialRequestResult later uses in its "nid_type" key and resets on
				// failure.
				if (!TextUtils.isEmpty(entity.getAdid()) && (entity.getType() == 1027 || entity.getType() == 2027)) {
					getRation().nid = entity.getAdid();
				}

				if (null != entity.getClk_url()) {
					RIBInterstitialCount.setClickList(entity.getClk_url());
				}
				if (null != entity.getImp_url()) {
					RIBInterstitialCount.setImpList(entity.getImp_url());
				}
				RIBInterstitialCount.setS2sSid(entity.getSid());
			}

			// Key and type are handed to RIBInterstitialCount even when no entity was parsed; the
			// click, impression and sid values only when one was.
			RIBInterstitialCount.setS2sKey(getRation().key);
			RIBInterstitialCount.setS2sType("" + getRation().type);

		} catch (Exception e) {

			e.printStackTrace();
			AdsLog.e("LumoraKit", "s2sEntity adid e:" + e);
		}

		return entity;
	}

	/**
	 * Light pre-pass that reads only the two named tags inside the root element. A later duplicate
	 * overwrites an earlier value, and any exception returns null.
	 */
	private PnOptParseResult parsePnOpt(InputStream inputStream, String pnTag,
			String optTag) {

		PnOptParseResult pnOptParseResult = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(inputStream, "UTF-8");
			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String currentTagName = parser.getName();

				switch (eventType) {
				case XmlPullParser.START_TAG: {
					if ("MogoADJson".equals(currentTagName)) {
						pnOptParseResult = new PnOptParseResult(this, (byte) 0);
					} else if (pnTag.equals(currentTagName) && null != pnOptParseResult) {
						pnOptParseResult.setPn(parser.nextText());
					} else if (optTag.equals(currentTagName) && null != pnOptParseResult) {
						pnOptParseResult.setOpt(parser.nextText());
					}
				}
					break;
				}

				eventType = parser.next();
			}

		} catch (Exception e) {
			pnOptParseResult = null;
		}

		return pnOptParseResult;
	}

	/**
	 * Returns null for a null map or when the conversion throws; the caller then treats the
	 * condition as empty.
	 */
	private static String toJsonString(HashMap map) {
		if (null != map) {
			try {
				JSONObject jsonObject = new JSONObject(map);
				return jsonObject.toString();
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Fills requestUrlTemplate with device ids and the ration type. It also stores appId, which
	 * the signature in postS2sRequest reads, so this has to run before that call. Colons are
	 * stripped from the mac, so "AA:BB:CC" becomes "AABBCC". It returns null if formatting throws.
	 */
	final String buildRequestUrl() {
		String imei = GetUserInfo.getImei(activity);
		String anid = GetUserInfo.getAndroidId(activity);
		String mac = GetUserInfo.getIDByMAC(activity).replace(":", "");
		String uuid = GetUserInfo.getDeviceID(activity);
		
		appId = adsMogoConfigInterfaceReference.get().getAdsConfigCenter().getAppid();
		String type = getRation().type + "";

		String requestUrl = null;
		try {
			requestUrl = String.format(requestUrlTemplate,
					AdsRequestDomain.getSecondDomain(),
					pickThirdDomain(), "330", appId, type, imei, anid, mac,
					uuid);

		} catch (Exception e) {
			AdsLog.e("LumoraKit", "getRequestUtl err:" + e);
		}

		return requestUrl;
	}

	/**
	 * Chooses a third-level domain once per ration and caches it in ration.thirdDomain, so later
	 * requests reuse the same one. An exception, such as an empty domain list making the modulo
	 * divide by zero, stores and returns "com".
	 */
	private String pickThirdDomain() {
		String thirdDomain = "com";

		try {
			if (null == getRation().thirdDomain
					|| getRation().thirdDomain.equals("")) {
				Random random = new Random();
				List<String> thirdDomains = AdsRequestDomain.getThirdDomains();
				int currentIndex = Math.abs(random.nextInt()) % thirdDomains.size();
				getRation().thirdDomain = thirdDomains.get(currentIndex);
			}

			thirdDomain = getRation().thirdDomain;
		} catch (Exception e) {
			getRation().thirdDomain = "com";
		}

		return thirdDomain;
	}

	/**
	 * URL-encodes in UTF-8 and returns the input unchanged if the charset is reported unsupported.
	 */
	private static String encodeUtf8(String value) {
		try {
			return URLEncoder.encode(value, "utf-8");
		} catch (UnsupportedEncodingException ex) {
			return value;
		}
	}

	/**
	 * Posts the form from buildParams with a header signature and returns the body only for HTTP
	 * 200; any other status or any exception returns null. The connection manager is always shut
	 * down in finally, so each call uses a fresh client.
	 */
	final String postS2sRequest(String requestUrl) {
		String responseJson = null;

		BasicHttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				TIMEOUT_TIME);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_TIME);

		HttpClient client = new DefaultHttpClient(httpParameters);
		HttpPost httpPost = new HttpPost(requestUrl);

		httpPost.setHeader("AuthKey", "mogo_sdk");

		// Must run before the signature line, because buildParams sets rationKey and macAddress.
		// If it returns null, building the form entity throws, and the exception is logged with a
		// null result.
		ArrayList params = buildParams();
		// Signature input is "330" + appId + type + key + mac joined with no separator, using the
		// colon-keeping mac from buildParams rather than the stripped mac in the URL.
		String encode = "330" + appId + getRation().type + rationKey + macAddress;

		String signature = MD5.MD5Encode(encode);

		httpPost.setHeader("Signature", signature);

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = client.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				responseJson = EntityUtils.toString(httpResponse.getEntity());
			} else {
				AdsLog.e("LumoraKit", "S2S StatusCode :"
						+ httpResponse.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			AdsLog.e("LumoraKit", "httpRequesGetHtml err:" + e);
		} finally {
			client.getConnectionManager().shutdown();
		}

		return responseJson;
	}

	/**
	 * Collects device, screen and locale values as P01 to P37 form pairs. It returns null when
	 * there is no live activity. As side effects it sets rationKey, macAddress and isHorizontal,
	 * which later steps read.
	 */
	private ArrayList buildParams() {

		Activity curActivity = null;

		try {
			curActivity = (Activity) adsMogoConfigInterfaceReference.get()
					.getActivityReference().get();
		} catch (Exception e) {
		}

		if (null == curActivity) {
			return null;
		}


		rationKey = getRation().key;
		String p5 = GetUserInfo.getApplicationName(curActivity);
		String p11 = userAgent;
		macAddress = GetUserInfo.getIDByMAC(curActivity);
		String p13 = GetUserInfo.getImei(curActivity);
		String p14 = GetUserInfo.getImsi(curActivity);

		String p16 = GetUserInfo.getS2sNetworkType(curActivity);
		AdsLog.d("LumoraKit", "s2s p16:"+p16);

		// Sends only the first five characters of the IMSI.
		String p17 = GetUserInfo.getImsi(curActivity).substring(0, 5);

		String p18 = encodeUtf8(Build.MODEL);
		String p19 = null;
		String p20 = "";
		String p21 = "";
		String p22 = null;
		String p23 = null;
		String p24 = null;
		String p25 = null;
		String p26 = null;

		p19 = "Android_" + Build.VERSION.RELEASE;

		// P20 gets wh[1] and P21 gets wh[0].
		int[] wh = AdsScreenCalc.getWidthAndHeight(curActivity);
		if (wh.length > 1) {
			p20 = wh[1] + "";
			p21 = wh[0] + "";
		}

		String s2sll = adsMogoConfigInterfaceReference.
				get().getAdsConfigCenter().getLatitudeAndlongitude();
		String realLLvalue = "";
		// Reverses the order of the configured "a,b" pair, so "30.1,120.2" is sent as
		// "120.2,30.1". A value without a comma sends an empty P22.
		if (!TextUtils.isEmpty(s2sll)) {
			String[] ll = s2sll.split(",");
			if (ll.length > 1) {
				realLLvalue = ll[1] + "," + ll[0];
			}
		}

		AdsLog.i("LumoraKit", "p22---->ll:"+s2sll+"p22:"+realLLvalue);
		p22 = realLLvalue;

		// "0" in test mode, "1" otherwise.
		p23 = getRation().testmodel ? "0" : "1";
		p24 = GetUserInfo.getLanguage();
		AdsLog.d("LumoraKit", "s2s p24:"+p24);

		p25 = GetUserInfo.getAndroidId(curActivity);
		p26 = encodeUtf8(Build.MANUFACTURER);
		String p27 = GetUserInfo.IsCanUseSdCard() ? "1" : "0";
		String p28 = GetUserInfo.getLac(curActivity);
		String p29 = GetUserInfo.getCell(curActivity);

		String p30 = density + "";
		String p31 = GetUserInfo.getPackageName(curActivity);
		isHorizontal = AdsScreenCalc.getScreenIsHorizontal(curActivity);
		// "2" for a horizontal screen, "1" otherwise; P37 follows the same rule for tablets.
		String p32 = isHorizontal ? "2" : "1";
		String p33 = "128";
		String p35 = AdsUtil.paramP35;
		String p37 = GetUserInfo.isTabletDevice(curActivity) ? "2" : "1";

		AdsLog.d("LumoraKit", "s2s P37:" + p37);

		ArrayList list = new ArrayList();
		list.add(new BasicNameValuePair("P01", rationKey));
		list.add(new BasicNameValuePair("P02", "0"));
		list.add(new BasicNameValuePair("P03", "0"));
		list.add(new BasicNameValuePair("P04", "2"));
		list.add(new BasicNameValuePair("P05", p5));
		list.add(new BasicNameValuePair("P11", p11));
		list.add(new BasicNameValuePair("P12", macAddress));
		list.add(new BasicNameValuePair("P13", p13));
		list.add(new BasicNameValuePair("P14", p14));
		list.add(new BasicNameValuePair("P16", p16));
		list.add(new BasicNameValuePair("P17", p17));
		list.add(new BasicNameValuePair("P18", p18));
		// p19 always starts with "Android_", so these three checks always pass and P19, P20 and
		// P21 are always sent.
		if (!TextUtils.isEmpty(p19)) {
			list.add(new BasicNameValuePair("P19", p19));
		}

		if (!TextUtils.isEmpty(p19)) {
			list.add(new BasicNameValuePair("P20", p20));
		}
		if (!TextUtils.isEmpty(p19)) {
			list.add(new BasicNameValuePair("P21", p21));
		}

		list.add(new BasicNameValuePair("P22", p22));
		list.add(new BasicNameValuePair("P23", p23));
		list.add(new BasicNameValuePair("P24", p24));
		list.add(new BasicNameValuePair("P25", p25));
		list.add(new BasicNameValuePair("P26", p26));
		list.add(new BasicNameValuePair("P27", p27));
		list.add(new BasicNameValuePair("P28", p28));
		list.add(new BasicNameValuePair("P29", p29));
		list.add(new BasicNameValuePair("P30", p30));
		list.add(new BasicNameValuePair("P31", p31));
		list.add(new BasicNameValuePair("P32", p32));
		list.add(new BasicNameValuePair("P33", p33));

		list.add(new BasicNameValuePair("P35", p35));

		list.add(new BasicNameValuePair("P37", p37));

		return list;
	}

	/**
	 * Entry point for a request. A failure while reading the config extra reports failure at once.
	 * With no activity it returns without a timer or a result. Otherwise it records density,
	 * starts a timeout of TIMEOUT_TIME + 15000 ms, captures the WebView user agent and starts
	 * S2sRequestTask on a new thread.
	 */
	@Override
	public void handle() {
		try {
			Extra extra = adsMogoConfigInterfaceReference.get().getAdsConfigCenter()
					.adsMogoConfigDataList.getCurConfigData().getExtra();
			// A null extra keeps the defaults (closeDelay 0, showInterval 1) and the request still
			// goes ahead.
			if (extra != null) {
				closeDelay = extra.ach;
				showInterval = extra.ib;
			} else {
				AdsLog.e("LumoraKit", " s2sInterstitial extra is null");
			}
		} catch (Exception e) {
			AdsLog.e("LumoraKit", " s2sInterstitial extra is null:" + e);
			sendInterstitialRequestResult(false);
			return;
		}

		try {
			configCenter = adsMogoConfigInterfaceReference.get().getAdsConfigCenter();
		} catch (Exception e) {
			configCenter = null;
		}

		WeakReference<Activity> activityR = adsMogoConfigInterfaceReference.get().getActivityReference();
		if (activityR != null) {
			activity = activityR.get();
			if (activity != null) {
				density = AdsScreenCalc.getDensity(adsMogoConfigInterfaceReference.get()
						.getActivityReference().get());
				
				startTimer(TIMEOUT_TIME + 15000);
				try {
					Context context = (Context) adsMogoConfigInterfaceReference.get()
							.getActivityReference().get();
					// The user agent is read before the thread starts, because buildParams sends
					// it as P11; if this throws, P11 stays empty.
					userAgent = new WebView(context).getSettings().getUserAgentString();
				} catch (Exception e) {
					e.printStackTrace();

				}

				try {
					// If the thread cannot be started, failure is reported, which also stops the
					// timer started above.
					new Thread(new S2sRequestTask(this, (byte) 0)).start();
				} catch (Exception e) {
					e.printStackTrace();
					sendInterstitialRequestResult(false);
				}
			}
		}
	}

	/**
	 * Derives the ad size from the reply's "w,h" field. For example "300,250" gives 300x250. A
	 * non-numeric part leaves width at 320 and sets height to 400, and an empty or single-part
	 * value gives 320x50. It then posts ShowApiAdTask on the config handler; nothing is posted
	 * when that handler is null.
	 */
	static void s2sShowApiAd(AdsItlAdapter adapter) {
		int width = 320;
		AdsLog.i("LumoraKit", "s2sShowApiAd");
		int height;
		if (!TextUtils.isEmpty(adapter.s2sResponse.getWh())) {
			String[] size = adapter.s2sResponse.getWh().split(",");
			if (size.length > 1) {
				try {
					int parsedWidth = Integer.parseInt(size[0]);
					height = Integer.parseInt(size[1]);
					width = parsedWidth;
				} catch (Exception e) {
					height = 400;
				}
			} else {
				height = 50;
			}
		} else {
			height = 50;
		}
		adapter.density = AdsScreenCalc.getDensity(adapter.adsMogoConfigInterfaceReference.get()
				.getActivityReference().get());
		AdsScreenCalc.convertToScreenPixels(width, adapter.density);
		AdsScreenCalc.convertToScreenPixels(height, adapter.density);
		Handler handler = adapter.adsMogoConfigInterfaceReference.get().getHandler();
		if (handler != null) {
			handler.post(new ShowApiAdTask(adapter, (byte) 0));
		}
	}

	/**
	 * Reports the click to the AdWebView2 tracker, with the sid and ad type, before handleClickUrl
	 * acts on it.
	 */
	static void handleAdClick(AdsItlAdapter adapter, String url) {
		if (adapter.webView != null && adapter.webView instanceof AdWebView2) {
			((AdWebView2) adapter.webView).tracker.onClick(url, adapter.s2sResponse.getSid(),
					"" + adapter.s2sResponse.getType());
		}
		adapter.handleClickUrl(url);
	}

	/**
	 * Builds the view for the parsed reply or reports failure. A null reply fails. A popup needs a
	 * non-blank title and reports success at once, since nothing has to load. For rich media it
	 * rewrites the "mraid.js" reference and loads it; if that is not possible it falls back to a
	 * plain AdWebView2 loaded from ad_url or ad_html.
	 */
	static void loadS2sAd(AdsItlAdapter adapter) {
		int markerFound = 1;
		Activity curActivity = null;
		try {
			curActivity = (Activity) adapter.adsMogoConfigInterfaceReference.get()
					.getActivityReference().get();
		} catch (Exception e) {
		}
		// With no live activity nothing is built and no result is reported here; the timer from
		// handle() is still running.
		if (curActivity != null) {
			if (adapter.s2sResponse == null) {
				adapter.sendInterstitialRequestResult(false);
			} else if (adapter.isPopup) {
				if (adapter.s2sResponse.getTitle() != null && !adapter.s2sResponse.getTitle().trim().equals("")) {
					adapter.interstitialManager = DialogAdView.getInstance();
					// The listener is set on the shared DialogAdView instance, so it replaces
					// whatever listener an earlier adapter set.
					adapter.interstitialManager.setListener(new PopupAdListener(adapter));
					adapter.sendInterstitialRequestResult(true);
				} else {
					adapter.sendInterstitialRequestResult(false);
				}
			} else {
				if (adapter.s2sResponse.getRm() == 1) {
					adapter.webView = new AdsRMWebView(curActivity, new RMWebViewListener(adapter), false);
					adapter.webView.setOnTouchListener(new RMTouchListener(adapter));
					int loaded;
					if (!TextUtils.isEmpty(adapter.s2sResponse.getAd_url())) {
						String rmHtml = adapter.s2sResponse.getRmHtml();
						// indexOf > 0 means a "mraid.js" match at index 0 does not count. The
						// quoted reference is replaced by two script tags built from urlTemplate,
						// and without a match the page is not loaded at all.
						if (rmHtml != null && rmHtml.indexOf("mraid.js") > 0) {
							rmHtml = rmHtml.replace("\"mraid.js\"",
									String.format(adapter.urlTemplate, "\"http", "my", "lumora")
									+ "/SDK/IOS/rm/lumoraRM/android_lumora_bridge.js\"></script><script type=\"application/javascript\" src=\""
									+ String.format(adapter.urlTemplate, "http", "my", "lumora")
									+ "/SDK/IOS/rm/lumoraRM/android_mraid.js\"");
							loaded = 1;
						} else {
							loaded = 0;
						}
						AdsLog.d("LumoraKit", ">>rmHtml>>" + rmHtml);
						if (loaded != 0) {
							// ad_url is passed as the base URL so that relative links in the
							// fetched page resolve against it.
							adapter.webView.loadDataWithBaseURL(adapter.s2sResponse.getAd_url(), rmHtml, "text/html", "UTF-8", null);
						}
					} else if (!TextUtils.isEmpty(adapter.s2sResponse.getAd_html())) {
						String adHtml = adapter.s2sResponse.getAd_html();
						if (adHtml.indexOf("mraid.js") > 0) {
							adHtml = adHtml.replace("\"mraid.js\"",
									String.format(adapter.urlTemplate, "\"http", "my", "lumora")
									+ "/SDK/IOS/rm/lumoraRM/android_lumora_bridge.js\"></script><script type=\"application/javascript\" src=\""
									+ String.format(adapter.urlTemplate, "http", "my", "lumora")
									+ "/SDK/IOS/rm/lumoraRM/android_mraid.js\"");
							loaded = 1;
						} else {
							loaded = 0;
						}
						AdsLog.d("LumoraKit", ">>rmHtml>>" + adHtml);
						if (loaded != 0) {
							adapter.webView.loadDataWithBaseURL(null, adHtml, "text/html", "UTF-8", null);
						}
					} else {
						loaded = 0;
					}
					// After a successful rich-media load a 10 s timer is restarted and the method
					// returns; the plain fallback below runs only when nothing was loaded.
					if (loaded != 0) {
						adapter.startTimer(10000);
						adapter.jsFlag = 0;
						return;
					}
				}
				// rich media could not be loaded, fall back to a plain web view
				adapter.webView = new AdWebView2(curActivity, adapter.configCenter.getIsJsCount());
				adapter.webView.setWebViewClient(new S2sWebViewClient(adapter, (byte) 0));
				adapter.webView.getSettings().setJavaScriptEnabled(true);
				adapter.webView.getSettings().setDefaultTextEncodingName("UTF-8");
				adapter.webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
				if (!TextUtils.isEmpty(adapter.s2sResponse.getAd_url())) {
					adapter.jsFlag = 0;
					adapter.webView.loadUrl(adapter.s2sResponse.getAd_url());
				} else if (!TextUtils.isEmpty(adapter.s2sResponse.getAd_html())) {
					String adHtml = adapter.s2sResponse.getAd_html();
					String loadMarker = String.format(adapter.urlTemplate, "lumora", "www", "lumora") + "?action=load";
					adapter.jsFlag = adHtml.indexOf(loadMarker) == -1 || adHtml.indexOf(loadMarker) == -1 ? 0 : markerFound;
					AdsLog.d("LumoraKit", "s2s lumoraJs : " + adapter.jsFlag);
					adapter.webView.loadDataWithBaseURL(null, adapter.s2sResponse.getAd_html(), "text/html", "UTF-8", null);
				} else {
					AdsLog.e("LumoraKit", "s2s Ad_url and Ad_html is null");
					// The touch listener below is still attached to the web view after this
					// failure report.
					adapter.sendInterstitialRequestResult(false);
				}
				adapter.webView.setOnTouchListener(new WebViewTouchListener(adapter));
			}
		}
	}

	/**
	 * Gathers the reply's JS URLs into jsList, using SharedPreferences "adomogojs" keyed by URL as
	 * a cache and fetching missing entries with a 5 s timeout on the calling thread. It is all or
	 * nothing: one empty script discards the whole list. The fallback is the config's own scripts.
	 * The JS-count flag it sets decides whether handleClickUrl counts clicks natively.
	 */
	public final void loadCachedJs() {
		Activity curActivity = null;

		try {
			curActivity = (Activity) adsMogoConfigInterfaceReference.get()
					.getActivityReference().get();
		} catch (Exception e) {
		}

		if (null != curActivity) {
			ArrayList jsUrlList = s2sResponse.getMogo_adjs_url();
			ArrayList<String> currentJsList = new ArrayList<String>();
			SharedPreferences sp = curActivity.getSharedPreferences(
					"adomogojs",
					Context.MODE_PRIVATE);

			if (null != jsUrlList && jsUrlList.size() > 0) {
				for (int i = 0; i < jsUrlList.size(); i++) {
					String url = (String) jsUrlList.get(i);
					AdsLog.e("LumoraKit", "s2s Interstitial ad js url ==  "
							+ url);
					
					String currentJs = "";
					
					// An empty cached value counts as missing, so a script whose fetch came back
					// empty is fetched again next time.
					if (TextUtils.isEmpty(sp.getString(url, ""))) {
						AdsLog.e("LumoraKit", "s2s Interstitial ad js  " + "从网络获取并缓存");
						AdsNetWorkHelper networkHelper = new AdsNetWorkHelper(5000);
						currentJs = networkHelper.getContentByGetType(url);
						// The result is stored before it is checked, so an empty body is cached as
						// empty; commit() writes synchronously.
						sp.edit().putString(url, currentJs).commit();
					} else {
						AdsLog.e("LumoraKit", "s2s Interstitial ad js " + "缓存中读取");
						currentJs = sp.getString(url, "");
					}
					
					if (TextUtils.isEmpty(currentJs)) {
						AdsLog.e("LumoraKit", "s2s Interstitial ad js " + "存在异常");
						currentJsList = new ArrayList<String>();
						break;
					}
					
					currentJsList.add(currentJs);
				}
			} else {
				AdsLog.e("LumoraKit", "s2s Interstitial js url "
						+ "没有返回");
			}

			// The JS-count flag is true whenever any script list is in use and false only when
			// neither the ad nor the config supplies scripts.
			if (currentJsList.size() > 0) {
				AdsLog.e("LumoraKit", "使用AD中的js");
				jsList = currentJsList;
				configCenter.setIsJsCount(true);
			} else {
                try {
                	if (configCenter.getMogo_js() != null && configCenter.getMogo_js().size()>0) {
                		AdsLog.e("LumoraKit", "使用getinfo中的js");
    					jsList = configCenter.getMogo_js();
    					configCenter.setIsJsCount(true);	
    				} else {
    					AdsLog.e("LumoraKit", "之前逻辑发送统计");
    					configCenter.setIsJsCount(false);
    				}

				} catch (Exception e) {
					AdsLog.e("LumoraKit", "之前逻辑发送统计");
					configCenter.setIsJsCount(false);
				}
			}
		}
	}

	/**
	 * Shows the prepared ad if the activity is alive. A popup uses the DialogAdView. Video type 8
	 * starts AdsWebView with the reply in a Bundle. Rich media goes into a floating dialog, and
	 * other ads into a full-screen dialog scaled from the reply's size. Missing pieces report
	 * failure, except a null webView or s2sResponse, which does nothing.
	 */
	@Override
	public void showInterstitialAd() {
		Activity curActivity = null;

		try {
			curActivity = (Activity) adsMogoConfigInterfaceReference.get()
					.getActivityReference().get();
		} catch (Exception e) {
		}

		if (null != curActivity && !curActivity.isFinishing()) {
			super.showInterstitialAd();
			if (!curActivity.isFinishing()) {

				if (isPopup) {
					interstitialManager.show(curActivity,
							s2sResponse.getTitle(), s2sResponse.getLogo_h(),
							s2sResponse.getLogo_l(), s2sResponse.getDesc(),
							s2sResponse.getConfirm(), s2sResponse.getCancel());
				} else {

					if (s2sResponse.getVideoType() == 8) {
						InterstitialRegistry.getInstance();
						// The adapter's toString() serves as the registry key; AdsWebView receives
						// it under "adsMogoInterstitialSendCount" to find this instance.
						String interstitialSendCountKey = this.toString();

						try {
							InterstitialRegistry.getMap().put(
										interstitialSendCountKey, this);
							Intent intent = new Intent(curActivity,
									AdsWebView.class);
							Bundle bundle = new Bundle();
							bundle.putInt("promptInstall", s2sResponse.getPromptInstall());
							bundle.putSerializable("s2s", s2sResponse);
							bundle.putBoolean("isItl", true);
							bundle.putString("adsMogoInterstitialSendCount",
										interstitialSendCountKey);
							intent.putExtras(bundle);
							curActivity.startActivity(intent);
						} catch (Exception e) {
							// If the activity cannot be started, the registry entry is removed
							// again and failure is reported.
							InterstitialRegistry.getMap().remove(
										interstitialSendCountKey);
							Log.e("LumoraKit", "You havn't register AdsWebView at AndroidManifest");
							sendInterstitialRequestResult(false);
						}
					} else {
						if (null != webView && null != s2sResponse) {
							if (s2sResponse.getRm() == 1) {
								
								// Starts true and becomes false only when the rich-media view says
								// it draws its own close control; if the cast or the call throws,
								// it stays true.
								boolean isCustomClose = true;
								try {
									if (((AdsRMWebView)webView).getUseCustomClose()) {
										isCustomClose = false;
									}
								} catch (Exception e) {
								}
								
								if (null != webView) {
									try {
										if (webView instanceof AdsRMWebView) {
											((AdsRMWebView) webView).onShowFull();
										}
									} catch (Exception e) {
									}
								}
								
								// The reply's ach is in seconds and overrides the config value
								// when nonzero, for example ach 3 gives 3000 ms.
								if (s2sResponse.getAch()!=0) {
									closeDelay = s2sResponse.getAch() * 1000;	
								}
								floatingDialog = new AdsFloatingDialog(curActivity);
								floatingDialog.setAdapter(this);
								floatingDialog.setWebView(webView, isCustomClose);
								floatingDialog.show();
								
								// Show success is reported right after the dialog is shown,
								// without waiting for any further callback.
								sendInterstitialShowSucceed();
							} else {
	
								int[] wh = AdsScreenCalc.getWidthAndHeight(curActivity);
								if (wh != null && wh.length >= 2) {
									String[] size = TextUtils.isEmpty(s2sResponse.getWh()) ? null : s2sResponse.getWh().split(",");
									if (null != size && size.length >= 2) {
										float iWidth = 0, iHeight = 0;
										try {
											iWidth = Integer.parseInt(size[0]);
											iHeight = Integer.parseInt(size[1]);
										} catch (Exception e) {
											AdsLog.e("LumoraKit", "get imgWAndH err:" + e);
											sendInterstitialRequestResult(false);
											return;
										}

										// adSize 5 selects cover scaling: the ad is scaled by the
										// larger of the two screen-to-ad ratios, so it fills the
										// screen, and the overflowing axis is centred by a
										// half-overflow offset.
										boolean isLandscape = (s2sResponse.getAdSize() == 5);
										if (s2sResponse.getAch()!=0) {
											closeDelay = s2sResponse.getAch() * 1000;	
										}
										fullScreenDialog = 
												new ShowFullScreenDialog(curActivity, isLandscape, closeDelay, showInterval);
										fullScreenDialog.setAdsAdapter(this);

										boolean isCustomClose = true;
										try {
											if (s2sResponse.getRm() == 1) {
												isCustomClose = !((AdsRMWebView)webView).getUseCustomClose();
											}
										} catch (Exception e) {
										}

										if (isLandscape) {
											if (isHorizontal) {
												
												// Horizontal example: screen wh[1]=1280 and
												// wh[0]=720 with ad 480x320 give ratios 2.667 and
												// 2.25. Scale 2.667 gives 1280x853, the height
												// overflows by 133, and offsetY becomes 66 by
												// integer division.
												double widthright = wh[1] / iWidth;
												double heightright = wh[0] / iHeight;
		
												double proportion = (widthright >= heightright) ? widthright
														: heightright;
		
												int adWidth = (int) (iWidth * proportion);
												int adHeight = (int) (iHeight * proportion);
		
												int offsetX = 0, offsetY = 0;
												if ((adWidth - wh[1]) > (adHeight - wh[0])) {
													offsetX = (adWidth - wh[1]) / 2;
												} else if ((adHeight - wh[0]) > (adWidth - wh[1])) {
													offsetY = (adHeight - wh[0]) / 2;
												}
		
												fullScreenDialog.showFullAdDialog(webView, isCustomClose, adWidth,
														adHeight, offsetX, offsetY);
												if (closeDelay != 0)
													fullScreenDialog.startThread();
											} else {

												// Same cover scaling with the screen axes swapped,
												// wh[0] against the ad width and wh[1] against the
												// ad height.
												double widthright = wh[0] / iWidth;
												double heightright = wh[1] / iHeight;
	
												double proportion = (widthright >= heightright) ? widthright
														: heightright;
	
												int adWidth = (int) (iWidth * proportion);
												int adHeight = (int) (iHeight * proportion);
	
												int offsetX = 0, offsetY = 0;
												if ((adWidth - wh[0]) > (adHeight - wh[1])) {
													offsetX = (adWidth - wh[0]) / 2;
												} else if ((adHeight - wh[1]) > (adWidth - wh[0])) {
													offsetY = (adHeight - wh[1]) / 2;
												}
												fullScreenDialog.showFullAdDialog(webView, isCustomClose, adWidth,
														adHeight, offsetX, offsetY);
												if (closeDelay != 0)
													fullScreenDialog.startThread();
											}
									      } else {
									      	// A non-landscape ad is shown at its own size, with
									      	// width and height swapped when the screen is
									      	// horizontal.
									      	if (isHorizontal) {
									      		fullScreenDialog.showFullAdDialog(webView, isCustomClose,
									      				(int) iHeight,
									      				(int) iWidth, true);
									      		if (closeDelay != 0)
									      			fullScreenDialog.startThread();
									      	} else {
									      		fullScreenDialog.showFullAdDialog(webView, isCustomClose,
									      				(int) iWidth,
									      				(int) iHeight, true);
									      		if (closeDelay != 0)
									      			fullScreenDialog.startThread();
									      	}
									      }
										sendInterstitialShowSucceed();
									} else {
										sendInterstitialRequestResult(false);
									}
								} else {
									sendInterstitialRequestResult(false);
								}
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Injects each cached script as a javascript: URL, then loads a handshake URL built by
	 * AdsUtil.buildHandshakeUrl. The inputs are impression and click arrays, the ad size, three
	 * endpoint templates with {0}..{9} placeholders, and the set of nid|type entries. jsList must
	 * already be set by loadCachedJs.
	 */
	public final void sendJsHandshake() {
		if (null != webView) {
			for (int i = 0; i < jsList.size(); i++) {
				String js = "javascript:" + (String) jsList.get(i);
				webView.loadUrl(js);
			}

			// The flags become "24,25" when AdsUtil.supportsType24 holds for the activity,
			// otherwise "25".
			String requestFlags = AdsUtil.supportsType24((Activity) adsMogoConfigInterfaceReference.get()
					.getActivityReference().get()) ? "24,25" : "25";
			int adTypeCode = 6;

			JSONArray imp_url_array = new JSONArray();
			if (s2sResponse != null && s2sResponse.getImp_url() != null && s2sResponse.getImp_url().size() > 0) {
				ArrayList impUrls = s2sResponse.getImp_url();
				for (int i = 0; i < impUrls.size(); i++) {
					imp_url_array.put(impUrls.get(i));
				}
			}
			JSONArray clk_url_array = new JSONArray();
			if (s2sResponse != null && s2sResponse.getClk_url() != null && s2sResponse.getClk_url().size() > 0) {
				ArrayList clkUrls = s2sResponse.getClk_url();
				for (int i = 0; i < clkUrls.size(); i++) {
					clk_url_array.put(clkUrls.get(i));
				}
			}

			String adWidth = "";
			String adHeight = "";
			// Size rules: "w,h" gives those two parts, a single-part value leaves both empty, an
			// empty value gives 320 and 400, and a null reply leaves both empty.
			if (s2sResponse != null) {
				if (!TextUtils.isEmpty(s2sResponse.getWh())) {
					String[] size = s2sResponse.getWh().split(",");
					if (size.length > 1) {
						adHeight = "400";
						try {
							adWidth = size[0];
							adHeight = size[1];
						} catch (Exception e) {
							adWidth = "320";
						}
					}
				} else {
					adHeight = "400";
					adWidth = "320";
				}
			} else {
				adHeight = "";
				adWidth = "";
			}

			String reqUrl = "http://ins." + AdsRequestDomain.getSecondDomain()
					+ AdsRequestDomain.getThirdDomain()
					+ "/ins/req/{0}/{1}/{2}/{3}/{4}/{5}?mac={6}&imei={7}&androidid={8}{9}";
			String impUrl = "http://ins." + AdsRequestDomain.getSecondDomain()
					+ AdsRequestDomain.getThirdDomain()
					+ "/ins/imp/{0}/{1}/{2}/{3}/{4}/{5}?mac={6}&imei={7}&androidid={8}{9}";
			String clkUrl = "http://ins." + AdsRequestDomain.getSecondDomain()
					+ AdsRequestDomain.getThirdDomain()
					+ "/ins/clk/{0}/{1}/{2}/{3}/{4}/{5}?mac={6}&imei={7}&androidid={8}{9}";


			// The current "nid|type" entry is added only while the string is built and removed
			// afterwards. With a null map, a local map is used.
			HashMap map = RIBInterstitialCount.getNidAndType();

			if (null == map) {
				map = new HashMap();
			}
			map.put(getRation().nid + "|" + getRation().type, getRation().nid + "|" + getRation().type);

			String nidAndTypes = AdsUtil.mapToString(map);
			map.remove(getRation().nid + "|" + getRation().type);

			String clickTemplate = String.format("http://api2.%s%s/clk/{0}/{1}/{2}/{3}",
					AdsRequestDomain.getSecondDomain(), AdsRequestDomain
							.getThirdDomain());
			String handShakeURL = AdsUtil.buildHandshakeUrl(
					(Context) adsMogoConfigInterfaceReference.get().getActivityReference().get(),
					requestFlags, adTypeCode, reqUrl,
					impUrl, clkUrl, clickTemplate,
					nidAndTypes, getRation().type + "", getRation().nid, 
					adsMogoConfigInterfaceReference.get().getAdsConfigCenter().getAppid(),
					adsMogoConfigInterfaceReference.get().getAdsConfigCenter().getCountryCode(),
					imp_url_array, clk_url_array, adWidth, adHeight, "0");
			
			AdsLog.e("LumoraKit", "握手JS   " + handShakeURL);
			webView.loadUrl(handShakeURL);
		} else {
			AdsLog.d("LumoraKit", "记载JS，握手时webview为null");
		}

	}


	/**
	 * Central result path. It records the flag and stops the timer. On failure it restores the
	 * ration's initial nid and type and clears the S2S tracking data; on success it notifies the
	 * tracker and starts the stale timer. The core listener is notified at most once, because it
	 * is nulled afterwards. A later call for a video reply instead reports the ad as closed.
	 */
	@Override
	protected void sendInterstitialRequestResult(boolean success) {
		setRequestSucceed(success);
		shoutdownTimer();

		if (!success) {
			getRation().nid = initialNid;
			getRation().type= initialType;
		}

		if (success && null != webView && webView instanceof AdWebView2) {
			((AdWebView2) webView).tracker.onLoaded(webView, s2sResponse.getSid(), s2sResponse.getType() + "");
		}

		if (null == RIBInterstitialCount) {
			AdsLog.e("LumoraKit", "RIBInterstitialCount is null");
		} else {
			// Records "nid_type" in the shared map, for example nid abc and type 5 give "abc_5".
			// The restore above runs first, so on failure the original values are recorded.
			String key = getRation().nid+"_"+getRation().type;
			RIBInterstitialCount.getNidAndType().put(key, key);

			if (null != adsMogoCoreListener) {
				
				if (!success) {
					RIBInterstitialCount.setImpList(null);
					RIBInterstitialCount.setS2sSid(null);
					RIBInterstitialCount.setClickList(null);
					RIBInterstitialCount.setS2sKey(null);
					RIBInterstitialCount.setS2sType(null);
					adsMogoCoreListener.requestAdFail(null);
				} else {
					adsMogoCoreListener.requestAdSuccess(null, getRation().type);
					startStaleDatedTimer();
				}
				adsMogoCoreListener = null;
			} else if(null != s2sResponse && s2sResponse.getVideoType() == 8){
				sendInterstitialCloseed(false);
			}
		}
	}

	/**
	 * Only non-popup AdWebView2 views get the tracker's show event before the base class counts
	 * the show.
	 */
	@Override
	protected void sendInterstitialShowSucceed() {
		if (!isPopup) {
			if (webView instanceof AdWebView2) {
				((AdWebView2) webView).tracker.onShow();
			}
		}

		super.sendInterstitialShowSucceed();
	}

	@Override
	protected void sendInterstitialClickCount() {

		super.sendInterstitialClickCount();
	}


	/**
	 * This and the three browser callbacks below only forward to the AdWebView2 tracker and do
	 * nothing for other views.
	 */
	@Override
	public void mogoBrowserClose() {
		if (null != webView && webView instanceof AdWebView2) {
			((AdWebView2)webView).tracker.onBrowserClose();
		}
	}

	@Override
	public void mogoBrowserFinish() {
		if (null != webView &&  webView instanceof AdWebView2) {
			((AdWebView2)webView).tracker.onBrowserFinish();
		}
	}

	@Override
	public void mogoBrowserJump() {
		if (null != webView &&  webView instanceof AdWebView2) {
			((AdWebView2)webView).tracker.onBrowserJump();
		}
	}

	@Override
	public void openMogoBrowser() {
		if (null != webView &&  webView instanceof AdWebView2) {
			((AdWebView2)webView).tracker.onBrowserOpen();
		}
	}

	/**
	 * A timeout is handled as a failed request, so it also restores the ration's nid and type.
	 */
	@Override
	public void requestTimeOut() {
		AdsLog.e("LumoraKit", "s2s time out");
		sendInterstitialRequestResult(false);
	}

	/**
	 * Result from the video activity. On failure the registry entry added in showInterstitialAd is
	 * removed; on success the show is counted.
	 */
	@Override
	public void onInterstitialVideoSendResult(boolean success) {
		if (!success) {
			InterstitialRegistry.getInstance();
			String interstitialSendCountKey = this.toString();

			try {
				InterstitialRegistry.getMap().remove(interstitialSendCountKey);
			} catch (Exception e) {
			}
		} else {
			
			sendInterstitialShowSucceed();
		}

	}

	/**
	 * The play-end listener fires at most once, because it is nulled after use.
	 */
	@Override
	public void onInterstitialVideoEndSendResult() {
		super.onInterstitialVideoEndSendResult();
		if(adsMogoCorePlayEndListener != null) {
			adsMogoCorePlayEndListener.playEnd();
			adsMogoCorePlayEndListener = null;
		}
	}
	
	/**
	 * Returns true only when the reply has a video click URL, which is then handled like any other
	 * ad click.
	 */
	@Override
	public boolean onInterstitialVideoSendClick() {
		AdsLog.d("LumoraKit", "onInterstitialVideoSendClick");
		boolean touchFinish = false;
		if (s2sResponse != null) {
			String videoClk = s2sResponse.getVideoClkUrl();
			if (!TextUtils.isEmpty(videoClk)) {
				handleClickUrl(videoClk);
				touchFinish = true;
			}
		}
		return touchFinish;
	}

	@Override
	public void onInterstitialVideoSendCloseed() {
			sendInterstitialCloseed(false);
	}

	@Override
	public void sendAdapterIswait(boolean iswait) {
		super.sendAdapterIswait(iswait);
		if (null != webView &&  webView instanceof AdWebView2) {
			((AdWebView2)webView).tracker.onWait(iswait);
		}

	}

	@Override
	public void sendAdapterCancel() {
		if (null != webView &&  webView instanceof AdWebView2) {
			((AdWebView2)webView).tracker.onCancel();
		}
	}

	/**
	 * Drops the adapter's view reference before the base class clears its own state; the dialogs
	 * keep theirs.
	 */
	@Override
	public void clearCache() {
		if (null != webView) {
			webView = null;
		}
		super.clearCache();
	}

	/**
	 * Closes whichever dialog showInterstitialAd created. The tracker close event is sent only on
	 * the full-screen path and onCloseFull only on the rich-media path.
	 */
	@Override
	public void closeInterstitialAD() {
		super.closeInterstitialAD();
		AdsLog.d("LumoraKit", "AdsItlAdapter closeInterstitialAD");
		if (null != fullScreenDialog) {

			if (webView instanceof AdWebView2) {
				((AdWebView2) webView).tracker.onClose();
			}
			fullScreenDialog.closeDialog();
		}
		if (null != floatingDialog) {
			if (null != webView) {
				try {
					if (webView instanceof AdsRMWebView) {
						((AdsRMWebView) webView).onCloseFull();
					}
				} catch (Exception e) {
				}
			}
			floatingDialog.dismiss();
		}

	}

	/**
	 * Acts on a click according to the reply's landing-action type. It returns early without a
	 * live activity, without a reply or with an empty URL. Most branches report the click to the
	 * tracker and call sendInterstitialClickCount only when the JS-count flag is false, since the
	 * scripts otherwise count clicks. After any branch the full-screen dialog is closed.
	 */
	final void handleClickUrl(String url) {
		Activity curActivity = null;

		try {
			curActivity = (Activity) adsMogoConfigInterfaceReference.get()
					.getActivityReference().get();
		} catch (Exception e) {
		}

		if (null == curActivity) {
			return;
		}
		
		if (null == s2sResponse) {
			return;
		}
		
		if (TextUtils.isEmpty(url)) {
			return;
		}
		
		Uri uri = Uri.parse(url);
		
		List<String> clk_url_array = adsMogoConfigInterfaceReference.get().
				getAdsConfigCenter().adsMogoConfigDataList.getCurConfigData().getClickTrackUrls();

		// la_type: 1 mail, 2 download, 3 in-app browser, 4 sms, 5 dial, 7 link, 10 media, 11 open app
		int type = s2sResponse.isDownloadExtension() ? s2sResponse.getLa_type2() : s2sResponse.getLa_type();
		// Mail: an ACTION_SENDTO failure is only logged, and the click is still reported and
		// counted.
		if (type == 1) {
			try {
				Intent email = new Intent(Intent.ACTION_SENDTO, uri);
				curActivity.startActivity(email);
			} catch (Exception e) {
				AdsLog.e("LumoraKit", "s2s Can't mailto:" + e);
			}

			if (null != webView &&  webView instanceof AdWebView2) {
				((AdWebView2)webView).tracker.reportClick(2);
			}
			if (!configCenter.getIsJsCount()) {
				sendInterstitialClickCount();	
			}
		} else if (type == 2) {
			// A null or "0" lat value starts the download or update directly; any other value
			// opens ShowInfoDialog instead. That path is not counted natively here, and
			// S2sInterstitialListener receives the core reference.
			if (s2sResponse.getLat() == null || s2sResponse.getLat().trim().equals("0")) {

				AdsUtilTool.startUpdateOrDownload(s2sResponse.getPromptInstall(),
						url, s2sResponse.getTitle(), curActivity,
						s2sResponse.getPkg(), s2sResponse.getIurl(),
						s2sResponse.getRurl(), s2sResponse.getDurl(),
						clk_url_array);
				if (null != webView &&  webView instanceof AdWebView2) {
					((AdWebView2)webView).tracker.reportClick(2);
				}
				if (!configCenter.getIsJsCount()) {
					sendInterstitialClickCount();	
				}
			} else {

				Configuration config = curActivity.getResources()
						.getConfiguration();
				// Orientations other than landscape, such as undefined or square, leave this
				// false.
				boolean isLandscape = false;
				if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					isLandscape = true;

				} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
					isLandscape = false;
				}

				if (null !=  webView && webView instanceof AdWebView2) {
					((AdWebView2)webView).tracker.reportClick(2);
				}

				AdsInterstitialCore core = adsMogoInterstitialCoreReference.get();
				ShowInfoDialog showInfoDialog = new ShowInfoDialog(curActivity, 
						s2sResponse.getAppIcon(), 
						s2sResponse.getTitle(), 
						s2sResponse.getApp_desc(), 
						s2sResponse.getAppImage(),
						url, 
						s2sResponse.getPromptInstall(), 
						s2sResponse.getPkg(), 
						s2sResponse.getIurl(), 
						s2sResponse.getRurl(), 
						s2sResponse.getDurl(), 
						isLandscape,
						configCenter.getPngSize(),
						new S2sInterstitialListener(this, core),
						clk_url_array);
				showInfoDialog.show();

				if (null != webView && webView instanceof AdWebView2) {
					((AdWebView2)webView).tracker.onShowInfoDialog("", getRation().type  + "",
						s2sResponse.getTitle(), s2sResponse.getPromptInstall() + "");
					}
			}
		}  else if (type == 3) {
			// The in-app browser path reports click kind 1, every other branch reports 2.
			if (null != webView && webView instanceof AdWebView2)
				((AdWebView2)webView).tracker.reportClick(1);
			
			AdsLog.d("LumoraKit", "s2s La_type : 3");
  				
	        AdapterRegistry2.getInstance();
	        AdapterRegistry.getInstance();
	        // The adapter is registered in both registries under its toString() key, which
	        // AdsWebView receives as "sendClickSingleton". Download fields are added only when at
	        // least one of them is non-empty.
	        String browserSendCountKey = this.toString(); 
	        try {
	            AdapterRegistry.getMap().put(browserSendCountKey, this);
	            AdapterRegistry2.getMap().put(browserSendCountKey, this);
	            Intent intent = new Intent(curActivity, AdsWebView.class);
	            Bundle bundle=new Bundle();
	            if (!TextUtils.isEmpty(s2sResponse.getDurl()) || !TextUtils.isEmpty(s2sResponse.getIurl()) ||
	            		!TextUtils.isEmpty(s2sResponse.getRurl()) || !TextUtils.isEmpty(s2sResponse.getPkg())) {
	            	bundle.putString("durl", s2sResponse.getDurl());
	            	bundle.putString("iurl", s2sResponse.getIurl());
	            	bundle.putString("rurl", s2sResponse.getRurl());
	            	bundle.putString("pkg", s2sResponse.getPkg());
	            }

	            bundle.putString("mogo_title", s2sResponse.getTitle());
	            bundle.putInt("promptInstall", s2sResponse.getPromptInstall());
	            bundle.putString("link", url);
	            
	            bundle.putString("sendClickSingleton", browserSendCountKey);
	            intent.putExtras(bundle); 
	            curActivity.startActivity(intent);
	            if (!configCenter.getIsJsCount()) {
	            	sendInterstitialClickCount();
				}
	        } catch (Exception e) {
	            // If AdsWebView cannot be started, the URL is opened through AdClickHandler and
	            // the click is still reported and counted.
	            try {
	                AdapterRegistry2.getMap().remove(browserSendCountKey);
	                AdClickHandler.openUrl(curActivity, clk_url_array, url);
	                if (null != webView &&  webView instanceof AdWebView2) {
	    				((AdWebView2)webView).tracker.reportClick(2);
	    			}
	                if (!configCenter.getIsJsCount()) {
	                	sendInterstitialClickCount();
					}
	            } catch (Exception e2) {
	            	 AdsLog.e("LumoraKit", "s2s startActivity err:" + e2);
	            }
            }

		} else if (type == 4) {
			try {
				curActivity.startActivity(new Intent(Intent.ACTION_SENDTO, uri));
			} catch (Exception e) {
				AdsLog.e("LumoraKit", "s2s Can't sms:" + e);
			}
			if (null != webView &&  webView instanceof AdWebView2) {
				((AdWebView2)webView).tracker.reportClick(2);
			}

			if (!configCenter.getIsJsCount()) {
				sendInterstitialClickCount();
			}
			
		} else if (type == 5) {
			try {
				Intent intent = new Intent(Intent.ACTION_DIAL, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				curActivity.startActivity(intent);
			} catch (Exception e) {
				AdsLog.e("LumoraKit", "s2s Can't call:" + e);
			}

			if (null != webView &&  webView instanceof AdWebView2) {
				((AdWebView2)webView).tracker.reportClick(2);
			}
			if (!configCenter.getIsJsCount()) {
				sendInterstitialClickCount();
			}
			
		} else if (type == 7) {
			try {
				AdClickHandler.openUrl(curActivity, clk_url_array, url);
			} catch (Exception e) {
				AdsLog.e("LumoraKit", "s2s startActivity err:" + e);
			}

			if (null !=  webView &&  webView instanceof AdWebView2) {
				((AdWebView2)webView).tracker.reportClick(2);
			}

			if (!configCenter.getIsJsCount()) {
				sendInterstitialClickCount();
			}
			
		} else if (type == 10) {
			
			// The extension match ignores case, so ".MP3" and ".mp4" select the audio and video
			// viewers; any other URL goes to AdClickHandler.
			if (url.toLowerCase().endsWith(".mp3")) {
				try {
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
				    intent.setDataAndType(uri, "audio/*");
				    curActivity.startActivity(intent);
				} catch (Exception e) {
					AdsLog.e("LumoraKit", "s2s startActivity err(mp3):" + e);
				}	
			} else if (url.toLowerCase().endsWith(".mp4")) {
				try {
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
				    intent.setDataAndType(uri, "video/*");
				    curActivity.startActivity(intent);
				} catch (Exception e) {
					AdsLog.e("LumoraKit", "s2s startActivity err(mp4):" + e);
				}
			} else {
				AdClickHandler.openUrl(curActivity, clk_url_array, url);
			}

			if (null != webView &&  webView instanceof AdWebView2) {
				((AdWebView2)webView).tracker.reportClick(2);
			}
			if (!configCenter.getIsJsCount()) {
				sendInterstitialClickCount();
			}
			
		}  else if (type == 11) {
			// Opening an app counts the click before the launch, so it is counted even when the
			// launch fails.
			if (null != webView &&  webView instanceof AdWebView2) {
				((AdWebView2)webView).tracker.reportClick(2);
			}
			if (!configCenter.getIsJsCount()) {
				sendInterstitialClickCount();
			}
			try {
				// A URL containing "://" is opened as a VIEW intent; otherwise the reply's package
				// is launched through its launch intent.
				if (url.contains("://")) {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse(url);
					intent.setData(content_url);
					curActivity.startActivity(intent);
				} else {
					curActivity.startActivity(curActivity.getPackageManager().getLaunchIntentForPackage(s2sResponse.getPkg()));	
				}
			} catch (Exception e) {
				AdsLog.w("LumoraKit", "onclick open activity err:" + e);
				Toast.makeText(curActivity, "打开应用失败", Toast.LENGTH_SHORT).show();
			}
		} else { 
			// Unknown types open the URL with a VIEW intent, and the click is counted only if
			// startActivity did not throw.
			try {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				intent.setData(uri);
				curActivity.startActivity(intent);
				if (!configCenter.getIsJsCount()) {
				  sendInterstitialClickCount();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (null != fullScreenDialog) {
			if (webView instanceof AdWebView2) {
				((AdWebView2) webView).tracker.onClose();
			}
			fullScreenDialog.closeDialog();
		}
	}
	
	/**
	 * Always returns null.
	 */
	@Override
	public Ration click() {
		return null;
	}

	@Override
	public void finish() {
	}
}
