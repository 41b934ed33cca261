/*
 * Turns the on-screen query form into a CarInfo and picks the per-city query task that will run
 * it. buildCarInfo reads the plate-type and prefix spinners and the text inputs. It cleans each
 * text input in place on the form and copies only the inputs that the city's QueryRequest from
 * CityRules asks for. createCityQuerier then tests the CarInfo's city name against fixed lists of
 * city names, builds the matching QueryTask, and hands it the context, handler, car data and
 * update flag. The class also holds one static cookie store for other code to share.
 */
package cn.garvevex.android.main.query;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import cn.garvevex.android.R;
import cn.garvevex.android.main.bean.CarInfo;
import cn.garvevex.android.main.bean.City;
import cn.garvevex.android.main.bean.HPZL;
import cn.garvevex.android.main.bean.QueryRequest;
import cn.garvevex.android.main.bean.SJC;
import cn.garvevex.android.province.anhui.AnhuiQuery;
import cn.garvevex.android.province.chongqing.ChongqingQuery;
import cn.garvevex.android.province.fujian.FujianQuery;
import cn.garvevex.android.province.gansu.GansuBaiduViolationQuery;
import cn.garvevex.android.province.guangdong.GansuPlateViolationQuery;
import cn.garvevex.android.province.guangdong.StcViolationQuery;
import cn.garvevex.android.province.guizhou.GuizhouQuery;
import cn.garvevex.android.province.haikou.HaikouQuery;
import cn.garvevex.android.province.hebei.PagedViolationQuery;
import cn.garvevex.android.province.heilongjiang.HeilongjiangQuery;
import cn.garvevex.android.province.henan.AycgsQuery;
import cn.garvevex.android.province.henan.BaiduTrafficQuery;
import cn.garvevex.android.province.henan.KfPoliceQuery;
import cn.garvevex.android.province.henan.LhCarQuery;
import cn.garvevex.android.province.henan.PuyangQuery;
import cn.garvevex.android.province.henan.ZzcxQuery;
import cn.garvevex.android.province.hbjj.HbjjQuery;
import cn.garvevex.android.province.hncsjj.BaiduQuery;
import cn.garvevex.android.province.hncsjj.HncsjjQuery;
import cn.garvevex.android.province.jiangxi.JiangxiQuery;
import cn.garvevex.android.province.jilin.JilinViolationQuery;
import cn.garvevex.android.province.ordos.OrdosViolationQuery;
import cn.garvevex.android.province.ningxia.NingxiaViolationQuery;
import cn.garvevex.android.province.qinghai.QinghaiViolationQuery;
import cn.garvevex.android.province.query.BaiduTrafficQueryTask;
import cn.garvevex.android.province.query.ChangzhouViolationQuery;
import cn.garvevex.android.province.query.NanjingViolationQuery;
import cn.garvevex.android.province.query.NantongQueryTask;
import cn.garvevex.android.province.query.SqjgQueryTask;
import cn.garvevex.android.province.query.VehicleViolationQuery;
import cn.garvevex.android.province.query.WuxiQueryTask;
import cn.garvevex.android.province.query.XzjgwQueryTask;
import cn.garvevex.android.province.query.YanchengQuery;
import cn.garvevex.android.province.query.ZjcgsQuery;
import cn.garvevex.android.province.query2.AnshanViolationQuery;
import cn.garvevex.android.province.query2.BenxiViolationQuery;
import cn.garvevex.android.province.query2.EngineQuery;
import cn.garvevex.android.province.query2.HuludaoQuery;
import cn.garvevex.android.province.query2.JinzhouQuery;
import cn.garvevex.android.province.query2.LiaoyangQuery;
import cn.garvevex.android.province.query2.PanjinQuery;
import cn.garvevex.android.province.query2.TableViolationQuery2;
import cn.garvevex.android.province.query2.ViewStateQuery;
import cn.garvevex.android.province.shaanxi.ShaanxiViolationQuery;
import cn.garvevex.android.province.shandong.ShandongQuery;
import cn.garvevex.android.province.shanghai.ShanghaiQuery;
import cn.garvevex.android.province.shanxi.ShanxiQuery;
import cn.garvevex.android.province.tianjin.QueryIllegalTask;
import cn.garvevex.android.province.iyaxin.IyaxinQuery;
import cn.garvevex.android.province.yunnan.YunnanPeccancyQuery;
import cn.garvevex.android.province.zhejiang.ZhejiangPeccancyQuery;

import java.util.Arrays;
import java.util.Locale;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * Has only static members; cookieStore is a single mutable static instance, so any code that reads
 * QueryFormHelper.cookieStore gets the same object for as long as the class stays loaded.
 */
public class QueryFormHelper {
	// 全局cookie共用
	public static CookieStore cookieStore = new BasicCookieStore();

	/**
	 * Expects the view to contain the query form widgets and the city to have a name CityRules
	 * knows. Optional inputs the rule does not ask for are neither cleaned on screen nor set on
	 * the returned CarInfo.
	 */
	public static CarInfo buildCarInfo(View view, City city) {
		// The rule is fetched first because every optional block below checks it: int fields use
		// -1 to mean the input is not needed, and boolean fields use false.
		QueryRequest queryRequest = CityRules.getRequest(city.getName());

		CarInfo cityQueryEntity = new CarInfo();

		cityQueryEntity.setCity(city);

		Spinner spinnerHPZL = (Spinner) view.findViewById(R.id.spinnerQueryFormHPZL);
		// The selected item is cast straight to HPZL, so the spinner's adapter must hold HPZL
		// objects or this throws ClassCastException; the same holds for SJC items in the next
		// spinner.
		cityQueryEntity.setHpzl((HPZL) spinnerHPZL.getSelectedItem());

		Spinner spinnerSJC = (Spinner) view.findViewById(R.id.spinnerQueryFormSJC);
		EditText editTextQueryFormHPHM = (EditText) view.findViewById(R.id.editTextQueryFormHPHM);
		// Upper-cases with the English locale, so casing does not follow the device locale, and
		// removes every space. The result is written back into the field so the user sees the
		// cleaned value, and later reads pick it up: "ab 12 3" becomes "AB123".
		editTextQueryFormHPHM.setText(editTextQueryFormHPHM.getText().toString().toUpperCase(Locale.ENGLISH).replace(" ", ""));
		// hphm is the full plate: the SJC's getJc text followed by the cleaned number. carno keeps
		// only the number. With a prefix P and input "ab 123", hphm is "PAB123" and carno is
		// "AB123".
		cityQueryEntity.setHphm(((SJC) spinnerSJC.getSelectedItem()).getJc() + editTextQueryFormHPHM.getText().toString());
		cityQueryEntity.setSjc((SJC) spinnerSJC.getSelectedItem());
		cityQueryEntity.setCarno(editTextQueryFormHPHM.getText().toString());

		EditText editTextQueryFormEin = (EditText) view.findViewById(R.id.editTextQueryFormEin);
		// Any value other than -1 means the engine number is used for this city; the value itself
		// is not read here.
		if (queryRequest.getEin() != -1) {
			editTextQueryFormEin.setText(editTextQueryFormEin.getText().toString().toUpperCase(Locale.ENGLISH).replace(" ", ""));
			cityQueryEntity.setEin(editTextQueryFormEin.getText().toString());
		}

		EditText editTextQueryFormVin = (EditText) view.findViewById(R.id.editTextQueryFormVin);
		// The VIN and DJZSBH inputs follow the same -1 convention and the same upper-case and
		// no-space cleaning as the engine number.
		if (queryRequest.getVin() != -1) {
			editTextQueryFormVin.setText(editTextQueryFormVin.getText().toString().toUpperCase(Locale.ENGLISH).replace(" ", ""));
			cityQueryEntity.setVin(editTextQueryFormVin.getText().toString());
		}

		EditText editTextQueryFormDJZSBH = (EditText) view.findViewById(R.id.editTextQueryFormDJZSBH);
		if (queryRequest.getDjzsbh() != -1) {
			editTextQueryFormDJZSBH.setText(editTextQueryFormDJZSBH.getText().toString().toUpperCase(Locale.ENGLISH).replace(" ", ""));
			cityQueryEntity.setDjzsbh(editTextQueryFormDJZSBH.getText().toString());
		}

		EditText editTextQueryFormUsername = (EditText) view.findViewById(R.id.editTextQueryFormUsername);
		// Username, password and owner only have spaces removed and keep their letter case. SFZ is
		// the one boolean-gated input that is also upper-cased.
		if (queryRequest.isUsername()) {
			editTextQueryFormUsername.setText(editTextQueryFormUsername.getText().toString().replace(" ", ""));
			cityQueryEntity.setUsername(editTextQueryFormUsername.getText().toString());
		}

		EditText editTextQueryFormPassword = (EditText) view.findViewById(R.id.editTextQueryFormPassword);
		if (queryRequest.isPassword()) {
			editTextQueryFormPassword.setText(editTextQueryFormPassword.getText().toString().replace(" ", ""));
			cityQueryEntity.setPassword(editTextQueryFormPassword.getText().toString());
		}

		EditText editTextQueryFormSFZ = (EditText) view.findViewById(R.id.editTextQueryFormSFZ);
		if (queryRequest.isSfz()) {
			editTextQueryFormSFZ.setText(editTextQueryFormSFZ.getText().toString().toUpperCase(Locale.ENGLISH).replace(" ", ""));
			cityQueryEntity.setSfz(editTextQueryFormSFZ.getText().toString());
		}

		EditText editTextQueryFormOwner = (EditText) view.findViewById(R.id.editTextQueryFormOwner);
		if (queryRequest.isOwner()) {
			editTextQueryFormOwner.setText(editTextQueryFormOwner.getText().toString().replace(" ", ""));
			cityQueryEntity.setOwner(editTextQueryFormOwner.getText().toString());
		}
		return cityQueryEntity;
	}

	/**
	 * 通过城市名称获取查询器
	 */
	public static QueryTask createCityQuerier(Context context, Handler handler, CarInfo carInfo, boolean updateService) {
		// Starts as null and is set by at most one branch, because the else-if chain stops at the
		// first list that contains the name.
		QueryTask task = null;
		// Matching uses exact string equality, so a name with a suffix or stray whitespace matches
		// none of the lists.
		String cityName = carInfo.getCity().getName();
		// The four municipalities each have a one-name list and their own task class.
		if (inCityList(cityName, "北京")) {
			// The province.baidu BaiduQuery, which asks for the city "beijing".
			task = new cn.garvevex.android.province.baidu.BaiduQuery();
		} else if (inCityList(cityName, "天津")) {
			task = new QueryIllegalTask();
		} else if (inCityList(cityName, "上海")) {
			task = new ShanghaiQuery();
		} else if (inCityList(cityName, "重庆")) {
			task = new ChongqingQuery();
		} else if (inCityList(cityName, "合肥", "安庆", "蚌埠", "亳州", "池州", "滁州", "阜阳", "淮北", "淮南", "黄山", "六安", "马鞍山", "宿州", "铜陵", "芜湖", "宣城")) {
			task = new AnhuiQuery();
		} else if (inCityList(cityName, "福州", "龙岩", "南平", "宁德", "莆田", "泉州", "三明", "厦门", "漳州")) {
			task = new FujianQuery();
		} else if (inCityList(cityName, "兰州", "白银", "定西", "甘南", "嘉峪关", "金昌", "酒泉", "临夏", "陇南", "平凉", "庆阳", "天水", "武威", "张掖")) {
			task = new GansuBaiduViolationQuery();
		} else if (inCityList(cityName, "深圳")) {
			// Shenzhen has its own task, separate from the shared task used for the other
			// Guangdong cities in the next branch.
			task = new StcViolationQuery();
		} else if (inCityList(cityName, "广州", "潮州", "东莞", "佛山", "河源", "惠州", "江门", "揭阳", "茂名", "梅州", "清远", "汕头", "汕尾", "韶关", "阳江", "云浮", "湛江",
				"肇庆", "中山", "珠海")) {
			task = new GansuPlateViolationQuery();
		} else if (inCityList(cityName, "贵阳", "安顺", "毕节", "六盘水", "黔东南", "黔南", "黔西南", "铜仁", "遵义")) {
			task = new GuizhouQuery();
		} else if (inCityList(cityName, "海口", "白沙", "保亭", "昌江", "澄迈", "儋州", "定安", "东方", "乐东", "临高", "陵水", "琼海", "琼中", "三沙", "三亚", "屯昌", "万宁", "文昌",
				"五指山", "洋浦")) {
			task = new HaikouQuery();
		} else if (inCityList(cityName, "石家庄", "保定", "沧州", "承德", "邯郸", "衡水", "廊坊", "秦皇岛", "唐山", "邢台", "张家口")) {
			task = new PagedViolationQuery();
		} else if (inCityList(cityName, "哈尔滨", "大庆", "大兴安岭", "鹤岗", "黑河", "佳木斯", "鸡西", "牡丹江", "齐齐哈尔", "七台河", "双鸭山", "绥化", "伊春")) {
			task = new HeilongjiangQuery();
		} else if (inCityList(cityName, "郑州")) {
			// Henan cities are split up: Zhengzhou, Anyang, Puyang, Kaifeng and Luohe each have
			// their own task, and the other listed cities share the henan BaiduTrafficQuery.
			task = new ZzcxQuery();
		} else if (inCityList(cityName, "安阳")) {
			task = new AycgsQuery();
		} else if (inCityList(cityName, "鹤壁", "焦作", "济源", "洛阳", "南阳", "平顶山", "三门峡", "商丘", "新乡", "信阳", "许昌", "周口", "驻马店")) {
			// This unqualified BaiduTrafficQuery is the imported henan class; the shandong class
			// of the same name is written out in full further down.
			task = new BaiduTrafficQuery();
		} else if (inCityList(cityName, "濮阳")) {
			task = new PuyangQuery();
		} else if (inCityList(cityName, "开封")) {
			task = new KfPoliceQuery();
		} else if (inCityList(cityName, "漯河")) {
			task = new LhCarQuery();
		} else if (inCityList(cityName, "武汉", "恩施", "鄂州", "黄冈", "黄石", "荆门", "荆州", "潜江", "神农架", "十堰", "随州", "天门", "襄阳", "咸宁", "仙桃", "孝感", "宜昌")) {
			task = new HbjjQuery();
		} else if (inCityList(cityName, "长沙")) {
			task = new HncsjjQuery();
		} else if (inCityList(cityName, "常德", "郴州", "衡阳", "怀化", "娄底", "邵阳", "湘潭", "湘西", "益阳", "永州", "岳阳", "张家界", "株洲")) {
			// This unqualified BaiduQuery resolves to the imported hncsjj class.
			task = new BaiduQuery();
		} else if (inCityList(cityName, "南京")) {
			// Jiangsu cities each map to their own task class, mostly from the province.query
			// package.
			task = new NanjingViolationQuery();
		} else if (inCityList(cityName, "常州")) {
			task = new ChangzhouViolationQuery();
		} else if (inCityList(cityName, "淮安")) {
			task = new VehicleViolationQuery();
		} else if (inCityList(cityName, "连云港")) {
			task = new cn.garvevex.android.province.query.BaiduViolationQuery();
		} else if (inCityList(cityName, "南通")) {
			task = new NantongQueryTask();
		} else if (inCityList(cityName, "宿迁")) {
			task = new SqjgQueryTask();
		} else if (inCityList(cityName, "苏州")) {
			task = new BaiduTrafficQueryTask();
		} else if (inCityList(cityName, "无锡")) {
			task = new WuxiQueryTask();
		} else if (inCityList(cityName, "徐州")) {
			task = new XzjgwQueryTask();
		} else if (inCityList(cityName, "盐城")) {
			task = new YanchengQuery();
		} else if (inCityList(cityName, "扬州")) {
			// The province.query BaiduQuery, not the hncsjj or query2 class of the same name.
			task = new cn.garvevex.android.province.query.BaiduQuery();
		} else if (inCityList(cityName, "镇江")) {
			task = new ZjcgsQuery();
		} else if (inCityList(cityName, "南昌", "抚州", "赣州", "吉安", "景德镇", "九江", "萍乡", "上饶", "新余", "宜春", "鹰潭")) {
			task = new JiangxiQuery();
		} else if (inCityList(cityName, "长春", "白城", "白山", "吉林", "辽源", "四平", "松原", "通化", "延边")) {
			task = new JilinViolationQuery();
		} else if (inCityList(cityName, "大连")) {
			// Classes written with their full package name here are not imported, so they need the
			// full name to avoid clashing with imported classes of the same simple name.
			task = new cn.garvevex.android.province.query2.PagedQuery();
		} else if (inCityList(cityName, "沈阳")) {
			task = new cn.garvevex.android.province.query2.ShenyangQuery();
		} else if (inCityList(cityName, "鞍山")) {
			task = new AnshanViolationQuery();
		} else if (inCityList(cityName, "抚顺")) {
			task = new ViewStateQuery();
		} else if (inCityList(cityName, "丹东")) {
			task = new EngineQuery();
		} else if (inCityList(cityName, "锦州")) {
			task = new JinzhouQuery();
		} else if (inCityList(cityName, "营口")) {
			task = new TableViolationQuery2();
		} else if (inCityList(cityName, "阜新")) {
			// The query2 BaiduQuery, distinct from the hncsjj and province.query classes of the
			// same name.
			task = new cn.garvevex.android.province.query2.BaiduQuery();
		} else if (inCityList(cityName, "辽阳")) {
			task = new LiaoyangQuery();
		} else if (inCityList(cityName, "盘锦")) {
			task = new PanjinQuery();
		} else if (inCityList(cityName, "铁岭")) {
			task = new cn.garvevex.android.province.query2.BaiduViolationQuery();
		} else if (inCityList(cityName, "朝阳")) {
			task = new cn.garvevex.android.province.query2.TableViolationQuery();
		} else if (inCityList(cityName, "葫芦岛")) {
			task = new HuludaoQuery();
		} else if (inCityList(cityName, "本溪")) {
			task = new BenxiViolationQuery();
		} else if (inCityList(cityName, "呼和浩特", "阿拉善", "包头", "巴彦淖尔", "赤峰", "鄂尔多斯", "呼伦贝尔", "通辽", "乌海", "乌兰察布", "锡林郭勒", "兴安")) {
			task = new OrdosViolationQuery();
		} else if (inCityList(cityName, "银川", "固原", "石嘴山", "吴忠", "中卫")) {
			task = new NingxiaViolationQuery();
		} else if (inCityList(cityName, "西宁", "果洛", "海北", "海东", "海南", "海西", "黄南", "玉树")) {
			task = new QinghaiViolationQuery();
		} else if (inCityList(cityName, "西安", "安康", "宝鸡", "汉中", "商洛", "铜川", "渭南", "咸阳", "延安", "榆林")) {
			task = new ShaanxiViolationQuery();
		} else if (inCityList(cityName, "济宁", "菏泽", "滨州", "潍坊")) {
			// Shandong is split between two lists: these four cities use ShandongQuery, and the
			// rest use the shandong BaiduTrafficQuery.
			task = new ShandongQuery();
		} else if (inCityList(cityName, "临沂", "泰安", "东营", "济南", "莱芜", "青岛", "日照", "威海", "德州", "聊城", "烟台", "枣庄", "淄博")) {
			task = new cn.garvevex.android.province.shandong.BaiduTrafficQuery();
		} else if (inCityList(cityName, "太原", "长治", "大同", "晋城", "晋中", "临汾", "吕梁", "朔州", "忻州", "阳泉", "运城")) {
			task = new ShanxiQuery();
		} else if (inCityList(cityName, "乌鲁木齐", "阿克苏", "阿拉尔", "阿勒泰", "巴音郭楞", "北屯", "博尔塔拉", "昌吉", "哈密", "和田", "喀什", "可克达拉", "克拉玛依", "克孜勒苏",
				"石河子", "双河", "塔城", "铁门关", "吐鲁番", "图木舒克", "五家渠", "伊犁")) {
			task = new IyaxinQuery();
		} else if (inCityList(cityName, "昆明", "保山", "楚雄", "大理", "德宏", "迪庆", "红河", "丽江", "临沧", "怒江", "普洱", "曲靖", "文山", "西双版纳", "玉溪", "昭通")) {
			task = new YunnanPeccancyQuery();
		} else if (inCityList(cityName, "杭州", "湖州", "嘉兴", "金华", "丽水", "宁波", "衢州", "绍兴", "台州", "温州", "舟山")) {
			task = new ZhejiangPeccancyQuery();
		}

		// Whichever task was chosen gets all four setters before it is returned. Nothing here
		// starts the task; the caller gets it fully configured.
		task.setContext(context);
		task.setHandler(handler);
		task.setCarInfo(carInfo);
		task.setUpdateService(updateService);
		return task;
	}

	private static boolean inCityList(String cityName, String... cityList) {
		// Wraps the varargs array in a fixed-size list and calls contains, which compares with
		// equals. Each call scans its list in order, so a city near the end of the chain is
		// checked against every earlier list first. A null name matches nothing, since no list
		// holds null.
		return Arrays.asList(cityList).contains(cityName);
	}
}
