/*
 * Keeps a fixed table that maps Chinese city names to QueryRequest rule objects, and checks a
 * CarInfo against the rule for its city. The static initializer fills the table once, when the
 * class loads. getRequest reads the table, and validate calls getRequest with the name taken from
 * carInfo.getCity(). validate requires a non-empty car number, then applies the city's length
 * rules to three fields and presence rules to four more, stopping at the first failure. It stores
 * the outcome on the CarInfo as well as returning it, and no method here changes the table after
 * loading.
 */
package cn.garvevex.android.main.query;

import cn.garvevex.android.main.bean.CarInfo;
import cn.garvevex.android.main.bean.QueryRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, so callers use the class directly and never need an instance.
 */
public class CityRules {
	// 城市查询规则
	private final static Map<String, QueryRequest> cityRequests = new HashMap<String, QueryRequest>();
	
	static {
    // The three municipalities pass an empty string as the second argument, where every province
    // group below passes a letter. Their numbers also differ from each other: 天津 has 6 where 北京
    // and 上海 have 0.
    cityRequests.put("北京", new QueryRequest("京", "", 0, -1));
    cityRequests.put("天津", new QueryRequest("津", "", 6, -1));
    cityRequests.put("上海", new QueryRequest("沪", "", 0, -1));
    
    // 重庆 is the only municipality with -1 first and a positive second number, so the municipality
    // entries cannot be edited as one pattern.
    cityRequests.put("重庆", new QueryRequest("渝", "", -1, 6));
    
    cityRequests.put("安庆", new QueryRequest("皖", "H", -1, 6));//安徽
    cityRequests.put("蚌埠", new QueryRequest("皖", "C", -1, 6));
    cityRequests.put("亳州", new QueryRequest("皖", "S", -1, 6));
    cityRequests.put("池州", new QueryRequest("皖", "R", -1, 6));
    cityRequests.put("滁州", new QueryRequest("皖", "M", -1, 6));
    cityRequests.put("阜阳", new QueryRequest("皖", "K", -1, 6));
    cityRequests.put("合肥", new QueryRequest("皖", "A", -1, 6));
    cityRequests.put("淮北", new QueryRequest("皖", "F", -1, 6));
    cityRequests.put("淮南", new QueryRequest("皖", "D", -1, 6));
    cityRequests.put("黄山", new QueryRequest("皖", "J", -1, 6));
    cityRequests.put("六安", new QueryRequest("皖", "N", -1, 6));
    cityRequests.put("马鞍山", new QueryRequest("皖", "E", -1, 6));
    cityRequests.put("宿州", new QueryRequest("皖", "L", -1, 6));
    cityRequests.put("铜陵", new QueryRequest("皖", "G", -1, 6));
    cityRequests.put("芜湖", new QueryRequest("皖", "B", -1, 6));
    cityRequests.put("宣城", new QueryRequest("皖", "P", -1, 6));
    
    // Each Fujian entry passes -1 and 4. Letters are unique within this group, but that is not
    // required, since only the map keys must differ.
    cityRequests.put("福州", new QueryRequest("闽", "A", -1, 4));//福建
    cityRequests.put("龙岩", new QueryRequest("闽", "F", -1, 4));
    cityRequests.put("南平", new QueryRequest("闽", "H", -1, 4));
    cityRequests.put("宁德", new QueryRequest("闽", "J", -1, 4));
    cityRequests.put("莆田", new QueryRequest("闽", "B", -1, 4));
    cityRequests.put("泉州", new QueryRequest("闽", "C", -1, 4));
    cityRequests.put("三明", new QueryRequest("闽", "G", -1, 4));
    cityRequests.put("厦门", new QueryRequest("闽", "D", -1, 4));
    cityRequests.put("漳州", new QueryRequest("闽", "E", -1, 4));
    
    // Every Gansu entry passes 6 and 0, the reverse of the -1-first pattern used by most
    // neighbouring groups.
    cityRequests.put("白银", new QueryRequest("甘", "D", 6, 0));//甘肃
    cityRequests.put("定西", new QueryRequest("甘", "J", 6, 0));
    cityRequests.put("甘南", new QueryRequest("甘", "P", 6, 0));
    cityRequests.put("嘉峪关", new QueryRequest("甘", "B", 6, 0));
    cityRequests.put("金昌", new QueryRequest("甘", "C", 6, 0));
    cityRequests.put("酒泉", new QueryRequest("甘", "F", 6, 0));
    cityRequests.put("兰州", new QueryRequest("甘", "A", 6, 0));
    cityRequests.put("临夏", new QueryRequest("甘", "N", 6, 0));
    cityRequests.put("陇南", new QueryRequest("甘", "K", 6, 0));
    cityRequests.put("平凉", new QueryRequest("甘", "L", 6, 0));
    cityRequests.put("庆阳", new QueryRequest("甘", "M", 6, 0));
    cityRequests.put("天水", new QueryRequest("甘", "E", 6, 0));
    cityRequests.put("武威", new QueryRequest("甘", "H", 6, 0));
    cityRequests.put("张掖", new QueryRequest("甘", "G", 6, 0));
    
    // Guangdong entries use the longer constructor with identical trailing values. 深圳 below uses
    // the short form with different numbers, so a bulk edit of this block must not copy the common
    // pattern onto it.
    cityRequests.put("潮州", new QueryRequest("粤", "U", -1, 6, 7, false, false, false, false, null));//广东
    cityRequests.put("东莞", new QueryRequest("粤", "S", -1, 6, 7, false, false, false, false, null));
    cityRequests.put("佛山", new QueryRequest("粤", "E", -1, 6, 7, false, false, false, false, null));
    cityRequests.put("广州", new QueryRequest("粤", "A", -1, 6, 7, false, false, false, false, null));
    cityRequests.put("河源", new QueryRequest("粤", "P", -1, 6, 7, false, false, false, false, null));
    cityRequests.put("惠州", new QueryRequest("粤", "L", -1, 6, 7, false, false, false, false, null));
    cityRequests.put("江门", new QueryRequest("粤", "J", -1, 6, 7, false, false, false, false, null));
    cityRequests.put("揭阳", new QueryRequest("粤", "V", -1, 6, 7, false, false, false, false, null));
    cityRequests.put("茂名", new QueryRequest("粤", "K", -1, 6, 7, false, false, false, false, null));
    cityRequests.put("梅州", new QueryRequest("粤", "M", -1, 6, 7, false, false, false, false, null));
    cityRequests.put("清远", new QueryRequest("粤", "R", -1, 6, 7, false, false, false, false, null));
    cityRequests.put("汕头", new QueryRequest("粤", "D", -1, 6, 7, false, false, false, false, null));
    cityRequests.put("汕尾", new QueryRequest("粤", "N", -1, 6, 7, false, false, false, false, null));
    cityRequests.put("韶关", new QueryRequest("粤", "F", -1, 6, 7, false, false, false, false, null));
    cityRequests.put("深圳", new QueryRequest("粤", "B", -1, 4));
    cityRequests.put("阳江", new QueryRequest("粤", "Q", -1, 6, 7, false, false, false, false, null));
    cityRequests.put("云浮", new QueryRequest("粤", "W", -1, 6, 7, false, false, false, false, null));
    cityRequests.put("湛江", new QueryRequest("粤", "G", -1, 6, 7, false, false, false, false, null));
    cityRequests.put("肇庆", new QueryRequest("粤", "H", -1, 6, 7, false, false, false, false, null));
    cityRequests.put("中山", new QueryRequest("粤", "T", -1, 6, 7, false, false, false, false, null));
    cityRequests.put("珠海", new QueryRequest("粤", "C", -1, 6, 7, false, false, false, false, null));
    
    // Every Guizhou entry passes 6 and -1.
    cityRequests.put("安顺", new QueryRequest("贵", "G", 6, -1));//贵州
    cityRequests.put("毕节", new QueryRequest("贵", "F", 6, -1));
    cityRequests.put("贵阳", new QueryRequest("贵", "A", 6, -1));
    cityRequests.put("六盘水", new QueryRequest("贵", "B", 6, -1));
    cityRequests.put("黔东南", new QueryRequest("贵", "H", 6, -1));
    cityRequests.put("黔南", new QueryRequest("贵", "J", 6, -1));
    cityRequests.put("黔西南", new QueryRequest("贵", "E", 6, -1));
    cityRequests.put("铜仁", new QueryRequest("贵", "D", 6, -1));
    cityRequests.put("遵义", new QueryRequest("贵", "C", 6, -1));
    
    // Several Hainan cities share a letter: many use C or D. Repeated values are allowed, because
    // the map only needs distinct keys.
    cityRequests.put("白沙", new QueryRequest("琼", "D", -1, 4));//海南
    cityRequests.put("保亭", new QueryRequest("琼", "D", -1, 4));
    cityRequests.put("昌江", new QueryRequest("琼", "D", -1, 4));
    cityRequests.put("澄迈", new QueryRequest("琼", "C", -1, 4));
    cityRequests.put("儋州", new QueryRequest("琼", "C", -1, 4));
    cityRequests.put("定安", new QueryRequest("琼", "C", -1, 4));
    cityRequests.put("东方", new QueryRequest("琼", "D", -1, 4));
    cityRequests.put("海口", new QueryRequest("琼", "A", -1, 4));
    cityRequests.put("乐东", new QueryRequest("琼", "D", -1, 4));
    cityRequests.put("临高", new QueryRequest("琼", "C", -1, 4));
    cityRequests.put("陵水", new QueryRequest("琼", "D", -1, 4));
    cityRequests.put("琼海", new QueryRequest("琼", "C", -1, 4));
    cityRequests.put("琼中", new QueryRequest("琼", "D", -1, 4));
    cityRequests.put("三沙", new QueryRequest("琼", "F", -1, 4));
    cityRequests.put("三亚", new QueryRequest("琼", "B", -1, 4));
    cityRequests.put("屯昌", new QueryRequest("琼", "C", -1, 4));
    cityRequests.put("万宁", new QueryRequest("琼", "C", -1, 4));
    cityRequests.put("文昌", new QueryRequest("琼", "C", -1, 4));
    cityRequests.put("五指山", new QueryRequest("琼", "D", -1, 4));
    cityRequests.put("洋浦", new QueryRequest("琼", "E", -1, 4));
    
    // Every Hebei entry passes -1 and 4.
    cityRequests.put("保定", new QueryRequest("冀", "F", -1, 4));//河北
    cityRequests.put("沧州", new QueryRequest("冀", "J", -1, 4));
    cityRequests.put("承德", new QueryRequest("冀", "H", -1, 4));
    cityRequests.put("邯郸", new QueryRequest("冀", "D", -1, 4));
    cityRequests.put("衡水", new QueryRequest("冀", "T", -1, 4));
    cityRequests.put("廊坊", new QueryRequest("冀", "R", -1, 4));
    cityRequests.put("秦皇岛", new QueryRequest("冀", "C", -1, 4));
    cityRequests.put("石家庄", new QueryRequest("冀", "A", -1, 4));
    cityRequests.put("唐山", new QueryRequest("冀", "B", -1, 4));
    cityRequests.put("邢台", new QueryRequest("冀", "E", -1, 4));
    cityRequests.put("张家口", new QueryRequest("冀", "G", -1, 4));
    
    // Every Heilongjiang entry passes -1 and 0.
    cityRequests.put("大庆", new QueryRequest("黑", "E", -1, 0));//黑龙江
    cityRequests.put("大兴安岭", new QueryRequest("黑", "P", -1, 0));
    cityRequests.put("哈尔滨", new QueryRequest("黑", "A", -1, 0));
    cityRequests.put("鹤岗", new QueryRequest("黑", "H", -1, 0));
    cityRequests.put("黑河", new QueryRequest("黑", "N", -1, 0));
    cityRequests.put("佳木斯", new QueryRequest("黑", "D", -1, 0));
    cityRequests.put("鸡西", new QueryRequest("黑", "G", -1, 0));
    cityRequests.put("牡丹江", new QueryRequest("黑", "C", -1, 0));
    cityRequests.put("齐齐哈尔", new QueryRequest("黑", "B", -1, 0));
    cityRequests.put("七台河", new QueryRequest("黑", "K", -1, 0));
    cityRequests.put("双鸭山", new QueryRequest("黑", "J", -1, 0));
    cityRequests.put("绥化", new QueryRequest("黑", "M", -1, 0));
    cityRequests.put("伊春", new QueryRequest("黑", "F", -1, 0));
    
    // Henan's numbers vary city by city. Most entries pass 0 and 0, but 安阳 (4, -1), 漯河 (-1, 6) and
    // 郑州 (-1, 0) do not. A change to the province pattern has to leave these three alone.
    cityRequests.put("安阳", new QueryRequest("豫", "E", 4, -1));//河南
    cityRequests.put("鹤壁", new QueryRequest("豫", "F", 0, 0));
    cityRequests.put("焦作", new QueryRequest("豫", "H", 0, 0));
    cityRequests.put("济源", new QueryRequest("豫", "U", 0, 0));
    cityRequests.put("开封", new QueryRequest("豫", "B", 0, 0));
    cityRequests.put("漯河", new QueryRequest("豫", "L", -1, 6));
    cityRequests.put("洛阳", new QueryRequest("豫", "C", 0, 0));
    cityRequests.put("南阳", new QueryRequest("豫", "R", 0, 0));
    cityRequests.put("平顶山", new QueryRequest("豫", "D", 0, 0));
    cityRequests.put("濮阳", new QueryRequest("豫", "J", 0, 0));
    cityRequests.put("三门峡", new QueryRequest("豫", "M", 0, 0));
    cityRequests.put("商丘", new QueryRequest("豫", "N", 0, 0));
    cityRequests.put("新乡", new QueryRequest("豫", "G", 0, 0));
    cityRequests.put("信阳", new QueryRequest("豫", "S", 0, 0));
    cityRequests.put("许昌", new QueryRequest("豫", "K", 0, 0));
    cityRequests.put("郑州", new QueryRequest("豫", "A", -1, 0));
    cityRequests.put("周口", new QueryRequest("豫", "P", 0, 0));
    cityRequests.put("驻马店", new QueryRequest("豫", "Q", 0, 0));
    
    // Every Hubei entry passes -1 and 5, the only group here that uses 5 in second position.
    cityRequests.put("恩施", new QueryRequest("鄂", "Q", -1, 5));//湖北
    cityRequests.put("鄂州", new QueryRequest("鄂", "G", -1, 5));
    cityRequests.put("黄冈", new QueryRequest("鄂", "J", -1, 5));
    cityRequests.put("黄石", new QueryRequest("鄂", "B", -1, 5));
    cityRequests.put("荆门", new QueryRequest("鄂", "H", -1, 5));
    cityRequests.put("荆州", new QueryRequest("鄂", "D", -1, 5));
    cityRequests.put("潜江", new QueryRequest("鄂", "N", -1, 5));
    cityRequests.put("神农架", new QueryRequest("鄂", "P", -1, 5));
    cityRequests.put("十堰", new QueryRequest("鄂", "C", -1, 5));
    cityRequests.put("随州", new QueryRequest("鄂", "S", -1, 5));
    cityRequests.put("天门", new QueryRequest("鄂", "R", -1, 5));
    cityRequests.put("武汉", new QueryRequest("鄂", "A", -1, 5));
    cityRequests.put("襄阳", new QueryRequest("鄂", "F", -1, 5));
    cityRequests.put("咸宁", new QueryRequest("鄂", "L", -1, 5));
    cityRequests.put("仙桃", new QueryRequest("鄂", "M", -1, 5));
    cityRequests.put("孝感", new QueryRequest("鄂", "K", -1, 5));
    cityRequests.put("宜昌", new QueryRequest("鄂", "E", -1, 5));
    
    // 长沙 passes 5 where every other Hunan entry passes 6, so the capital has a different first
    // number from the rest of its province.
    cityRequests.put("长沙", new QueryRequest("湘", "A", 5, -1));//湖南            
    cityRequests.put("常德", new QueryRequest("湘", "J", 6, -1));
    cityRequests.put("郴州", new QueryRequest("湘", "L", 6, -1));
    cityRequests.put("衡阳", new QueryRequest("湘", "D", 6, -1));
    cityRequests.put("怀化", new QueryRequest("湘", "N", 6, -1));
    cityRequests.put("娄底", new QueryRequest("湘", "K", 6, -1));
    cityRequests.put("邵阳", new QueryRequest("湘", "E", 6, -1));
    cityRequests.put("湘潭", new QueryRequest("湘", "C", 6, -1));
    cityRequests.put("湘西", new QueryRequest("湘", "U", 6, -1));
    cityRequests.put("益阳", new QueryRequest("湘", "H", 6, -1));
    cityRequests.put("永州", new QueryRequest("湘", "M", 6, -1));
    cityRequests.put("岳阳", new QueryRequest("湘", "F", 6, -1));
    cityRequests.put("张家界", new QueryRequest("湘", "G", 6, -1));
    cityRequests.put("株洲", new QueryRequest("湘", "B", 6, -1));
    
    // Jiangsu is the most irregular group: first numbers range over 6, 4, 0 and -1, and second
    // numbers over -1, 4, 6 and 7.
    cityRequests.put("常州", new QueryRequest("苏", "D", 6, -1));//江苏
    // 淮安 is the only Jiangsu entry built with the longer ten-argument form, with -1 and -1
    // followed by 4, four false flags and null.
    cityRequests.put("淮安", new QueryRequest("苏", "H", -1, -1, 4, false, false, false, false, null));
    cityRequests.put("连云港", new QueryRequest("苏", "G", 6, -1));
    cityRequests.put("南京", new QueryRequest("苏", "A", 6, -1));
    cityRequests.put("南通", new QueryRequest("苏", "F", 6, -1));
    cityRequests.put("宿迁", new QueryRequest("苏", "N", 4, -1));
    // 苏州 and 扬州 are the only Jiangsu entries with positive values in both numeric positions.
    cityRequests.put("苏州", new QueryRequest("苏", "E", 6, 7));
    cityRequests.put("无锡", new QueryRequest("苏", "B", 0, -1));
    cityRequests.put("徐州", new QueryRequest("苏", "C", 6, -1));
    cityRequests.put("盐城", new QueryRequest("苏", "J", 4, -1));
    cityRequests.put("扬州", new QueryRequest("苏", "K", 6, 6));
    cityRequests.put("镇江", new QueryRequest("苏", "L", -1, 4));
    
    cityRequests.put("南昌", new QueryRequest("赣", "A", 6, -1));//江西
    cityRequests.put("抚州", new QueryRequest("赣", "F", 6, -1));
    cityRequests.put("赣州", new QueryRequest("赣", "B", 6, -1));
    cityRequests.put("吉安", new QueryRequest("赣", "D", 6, -1));
    cityRequests.put("景德镇", new QueryRequest("赣", "H", 6, -1));
    cityRequests.put("九江", new QueryRequest("赣", "G", 6, -1));
    cityRequests.put("萍乡", new QueryRequest("赣", "J", 6, -1));
    cityRequests.put("上饶", new QueryRequest("赣", "E", 6, -1));
    cityRequests.put("新余", new QueryRequest("赣", "K", 6, -1));
    cityRequests.put("宜春", new QueryRequest("赣", "C", 6, -1));
    cityRequests.put("鹰潭", new QueryRequest("赣", "L", 6, -1));
    
    // Every Jilin entry passes -1 and 4.
    cityRequests.put("白城", new QueryRequest("吉", "G", -1, 4));//吉林
    cityRequests.put("白山", new QueryRequest("吉", "F", -1, 4));
    cityRequests.put("长春", new QueryRequest("吉", "A", -1, 4));
    cityRequests.put("吉林", new QueryRequest("吉", "B", -1, 4));
    cityRequests.put("辽源", new QueryRequest("吉", "D", -1, 4));
    cityRequests.put("四平", new QueryRequest("吉", "C", -1, 4));
    cityRequests.put("松原", new QueryRequest("吉", "J", -1, 4));
    cityRequests.put("通化", new QueryRequest("吉", "E", -1, 4));
    cityRequests.put("延边", new QueryRequest("吉", "H", -1, 4));
    
    // Liaoning mixes patterns. 鞍山 and 沈阳 have two positive numbers, 朝阳 and 铁岭 have -1 for both,
    // and 阜新, 葫芦岛 and 营口 use 0.
    cityRequests.put("鞍山", new QueryRequest("辽", "C", 6, 4));//辽宁
    cityRequests.put("本溪", new QueryRequest("辽", "E", -1, 4));
    cityRequests.put("朝阳", new QueryRequest("辽", "N", -1, -1));
    cityRequests.put("大连", new QueryRequest("辽", "B", -1, 4));
    cityRequests.put("丹东", new QueryRequest("辽", "F", -1, 4));
    cityRequests.put("抚顺", new QueryRequest("辽", "D", -1, 4));
    cityRequests.put("阜新", new QueryRequest("辽", "J", 0, -1));
    cityRequests.put("葫芦岛", new QueryRequest("辽", "P", -1, 0));
    cityRequests.put("锦州", new QueryRequest("辽", "G", -1, 6));
    cityRequests.put("辽阳", new QueryRequest("辽", "K", -1, 4));
    cityRequests.put("盘锦", new QueryRequest("辽", "L", -1, 4));
    cityRequests.put("沈阳", new QueryRequest("辽", "A", 6, 6));
    cityRequests.put("铁岭", new QueryRequest("辽", "M", -1, -1));
    cityRequests.put("营口", new QueryRequest("辽", "H", -1, 0));
    
    // Every Inner Mongolia entry passes -1 and 4.
    cityRequests.put("阿拉善", new QueryRequest("蒙", "M", -1, 4));//内蒙古
    cityRequests.put("包头", new QueryRequest("蒙", "B", -1, 4));
    cityRequests.put("巴彦淖尔", new QueryRequest("蒙", "L", -1, 4));
    cityRequests.put("赤峰", new QueryRequest("蒙", "D", -1, 4));
    cityRequests.put("鄂尔多斯", new QueryRequest("蒙", "K", -1, 4));
    cityRequests.put("呼和浩特", new QueryRequest("蒙", "A", -1, 4));
    cityRequests.put("呼伦贝尔", new QueryRequest("蒙", "E", -1, 4));
    cityRequests.put("通辽", new QueryRequest("蒙", "G", -1, 4));
    cityRequests.put("乌海", new QueryRequest("蒙", "C", -1, 4));
    cityRequests.put("乌兰察布", new QueryRequest("蒙", "J", -1, 4));
    cityRequests.put("锡林郭勒", new QueryRequest("蒙", "H", -1, 4));
    cityRequests.put("兴安", new QueryRequest("蒙", "F", -1, 4));
    
    // Every Ningxia entry passes 4 and 6.
    cityRequests.put("固原", new QueryRequest("宁", "D", 4, 6)); //宁夏
    cityRequests.put("石嘴山", new QueryRequest("宁", "B", 4, 6));
    cityRequests.put("吴忠", new QueryRequest("宁", "C", 4, 6));
    cityRequests.put("银川", new QueryRequest("宁", "A", 4, 6));
    cityRequests.put("中卫", new QueryRequest("宁", "E", 4, 6));
    
    // Every Qinghai entry passes -1 and 0.
    cityRequests.put("果洛", new QueryRequest("青", "F", -1, 0));//青海
    cityRequests.put("海北", new QueryRequest("青", "C", -1, 0));
    cityRequests.put("海东", new QueryRequest("青", "B", -1, 0));
    // This 海南 key belongs to the 青海 group. The 海南 group further up has no entry under that name.
    // Likewise the 吉林 entry is a city key. Adding another entry with either name would replace these,
    // not sit beside them.
    cityRequests.put("海南", new QueryRequest("青", "E", -1, 0));
    cityRequests.put("海西", new QueryRequest("青", "H", -1, 0));
    cityRequests.put("黄南", new QueryRequest("青", "D", -1, 0));
    cityRequests.put("西宁", new QueryRequest("青", "A", -1, 0));
    cityRequests.put("玉树", new QueryRequest("青", "G", -1, 0));
    
    // Every Shaanxi entry passes 0 and -1.
    cityRequests.put("安康", new QueryRequest("陕", "G", 0, -1));//陕西
    cityRequests.put("宝鸡", new QueryRequest("陕", "C", 0, -1));
    cityRequests.put("汉中", new QueryRequest("陕", "F", 0, -1));
    cityRequests.put("商洛", new QueryRequest("陕", "H", 0, -1));
    cityRequests.put("铜川", new QueryRequest("陕", "B", 0, -1));
    cityRequests.put("渭南", new QueryRequest("陕", "E", 0, -1));
    cityRequests.put("西安", new QueryRequest("陕", "A", 0, -1));
    cityRequests.put("咸阳", new QueryRequest("陕", "D", 0, -1));
    cityRequests.put("延安", new QueryRequest("陕", "J", 0, -1));
    cityRequests.put("榆林", new QueryRequest("陕", "K", 0, -1));
    
    // Most Shandong entries pass -1 and 6. 济南 and 潍坊 pass 0 instead of 6.
    cityRequests.put("滨州", new QueryRequest("鲁", "M", -1, 6));//山东
    cityRequests.put("德州", new QueryRequest("鲁", "N", -1, 6));
    cityRequests.put("东营", new QueryRequest("鲁", "E", -1, 6));
    cityRequests.put("菏泽", new QueryRequest("鲁", "R", -1, 6));
    cityRequests.put("济南", new QueryRequest("鲁", "A", -1, 0));
    cityRequests.put("济宁", new QueryRequest("鲁", "H", -1, 6));
    cityRequests.put("莱芜", new QueryRequest("鲁", "S", -1, 6));
    cityRequests.put("聊城", new QueryRequest("鲁", "P", -1, 6));
    cityRequests.put("临沂", new QueryRequest("鲁", "Q", -1, 6));
    cityRequests.put("青岛", new QueryRequest("鲁", "B", -1, 6));
    cityRequests.put("日照", new QueryRequest("鲁", "L", -1, 6));
    cityRequests.put("泰安", new QueryRequest("鲁", "J", -1, 6));
    cityRequests.put("潍坊", new QueryRequest("鲁", "G", -1, 0));
    cityRequests.put("威海", new QueryRequest("鲁", "K", -1, 6));
    cityRequests.put("烟台", new QueryRequest("鲁", "F", -1, 6));
    cityRequests.put("枣庄", new QueryRequest("鲁", "D", -1, 6));
    cityRequests.put("淄博", new QueryRequest("鲁", "C", -1, 6));
    
    // Every Shanxi entry passes 6 and 6.
    cityRequests.put("长治", new QueryRequest("晋", "D", 6, 6));//山西
    cityRequests.put("大同", new QueryRequest("晋", "B", 6, 6));
    cityRequests.put("晋城", new QueryRequest("晋", "E", 6, 6));
    cityRequests.put("晋中", new QueryRequest("晋", "K", 6, 6));
    cityRequests.put("临汾", new QueryRequest("晋", "L", 6, 6));
    cityRequests.put("吕梁", new QueryRequest("晋", "J", 6, 6));
    cityRequests.put("朔州", new QueryRequest("晋", "F", 6, 6));
    cityRequests.put("太原", new QueryRequest("晋", "A", 6, 6));
    cityRequests.put("忻州", new QueryRequest("晋", "H", 6, 6));
    cityRequests.put("阳泉", new QueryRequest("晋", "C", 6, 6));
    cityRequests.put("运城", new QueryRequest("晋", "M", 6, 6));
    
    // Every Xinjiang entry passes -1 for both numbers, and some letters repeat (阿克苏 and 阿拉尔 both
    // use N, 北屯 and 阿勒泰 both use H).
    cityRequests.put("阿克苏", new QueryRequest("新", "N", -1, -1));//新疆
    cityRequests.put("阿拉尔", new QueryRequest("新", "N", -1, -1));
    cityRequests.put("阿勒泰", new QueryRequest("新", "H", -1, -1));
    cityRequests.put("巴音郭楞", new QueryRequest("新", "M", -1, -1));
    cityRequests.put("北屯", new QueryRequest("新", "H", -1, -1));
    cityRequests.put("博尔塔拉", new QueryRequest("新", "E", -1, -1));
    cityRequests.put("昌吉", new QueryRequest("新", "B", -1, -1));
    cityRequests.put("哈密", new QueryRequest("新", "L", -1, -1));
    cityRequests.put("和田", new QueryRequest("新", "R", -1, -1));
    cityRequests.put("喀什", new QueryRequest("新", "Q", -1, -1));
    cityRequests.put("可克达拉", new QueryRequest("新", "F", -1, -1));
    cityRequests.put("克拉玛依", new QueryRequest("新", "J", -1, -1));
    cityRequests.put("克孜勒苏", new QueryRequest("新", "P", -1, -1));
    cityRequests.put("石河子", new QueryRequest("新", "C", -1, -1));
    cityRequests.put("双河", new QueryRequest("新", "E", -1, -1));
    cityRequests.put("塔城", new QueryRequest("新", "G", -1, -1));
    cityRequests.put("铁门关", new QueryRequest("新", "M", -1, -1));
    cityRequests.put("吐鲁番", new QueryRequest("新", "K", -1, -1));
    cityRequests.put("图木舒克", new QueryRequest("新", "Q", -1, -1));
    cityRequests.put("五家渠", new QueryRequest("新", "B", -1, -1));
    cityRequests.put("乌鲁木齐", new QueryRequest("新", "A", -1, -1));
    cityRequests.put("伊犁", new QueryRequest("新", "F", -1, -1));
    
    // Every Yunnan entry passes -1 and 4.
    cityRequests.put("保山", new QueryRequest("云", "M", -1, 4));//云南
    cityRequests.put("楚雄", new QueryRequest("云", "E", -1, 4));
    cityRequests.put("大理", new QueryRequest("云", "L", -1, 4));
    cityRequests.put("德宏", new QueryRequest("云", "N", -1, 4));
    cityRequests.put("迪庆", new QueryRequest("云", "R", -1, 4));
    cityRequests.put("红河", new QueryRequest("云", "G", -1, 4));
    cityRequests.put("昆明", new QueryRequest("云", "A", -1, 4));
    cityRequests.put("丽江", new QueryRequest("云", "P", -1, 4));
    cityRequests.put("临沧", new QueryRequest("云", "S", -1, 4));
    cityRequests.put("怒江", new QueryRequest("云", "Q", -1, 4));
    cityRequests.put("普洱", new QueryRequest("云", "J", -1, 4));
    cityRequests.put("曲靖", new QueryRequest("云", "D", -1, 4));
    cityRequests.put("文山", new QueryRequest("云", "H", -1, 4));
    cityRequests.put("西双版纳", new QueryRequest("云", "K", -1, 4));
    cityRequests.put("玉溪", new QueryRequest("云", "F", -1, 4));
    cityRequests.put("昭通", new QueryRequest("云", "C", -1, 4));
    
    // Every Zhejiang entry passes -1 and 6.
    cityRequests.put("杭州", new QueryRequest("浙", "A", -1, 6));//浙江
    cityRequests.put("湖州", new QueryRequest("浙", "E", -1, 6));
    cityRequests.put("嘉兴", new QueryRequest("浙", "F", -1, 6));
    cityRequests.put("金华", new QueryRequest("浙", "G", -1, 6));
    cityRequests.put("丽水", new QueryRequest("浙", "K", -1, 6));
    cityRequests.put("宁波", new QueryRequest("浙", "B", -1, 6));
    cityRequests.put("衢州", new QueryRequest("浙", "H", -1, 6));
    cityRequests.put("绍兴", new QueryRequest("浙", "D", -1, 6));
    cityRequests.put("台州", new QueryRequest("浙", "J", -1, 6));
    cityRequests.put("温州", new QueryRequest("浙", "C", -1, 6));
    cityRequests.put("舟山", new QueryRequest("浙", "L", -1, 6));
	}

	/**
	 * Returns null for any name that is not a key, including null, since HashMap.get accepts a
	 * null key. Callers must be ready for a null result.
	 */
	public static QueryRequest getRequest(String city) {
		return cityRequests.get(city);
	}
	
	/**
	 * 验证车辆信息是否符合查询规则 ，判断合理
	 * 长度规则：-1 不需要填写，0 需要填写且不限长度，其他值为要求的长度
	 */
	public static boolean validate(CarInfo carInfo) {
		// Starts false so the catch path and a null-number path both end invalid without extra
		// assignments.
		boolean valid = false;
		try {
			// Only null and zero length fail. A number of one space passes, because nothing trims
			// it.
			valid = carInfo.getCarno() != null && carInfo.getCarno().length() > 0;
			// The lookup runs even when the car number has already failed. In that case request is
			// never dereferenced, because every check below is guarded by valid. If the number
			// passed but the city name is not in the table, request is null and request.getEin()
			// throws NullPointerException, which the catch turns into false. A null getCity() also
			// throws here.
			QueryRequest request = CityRules.getRequest(carInfo.getCity().getName());
			// A rule of -1 skips the field, 0 requires any non-empty value, and any other value
			// requires exactly that length. For example, with a rule of 6, "A12345" passes, while
			// "12345", "" and null fail. A value such as -2 falls into the exact-length branch and
			// can never be met.
			if (valid && request.getEin() != -1) {
				valid = carInfo.getEin() != null;
				if (valid) {
					// 0 is tested before the exact-length branch, so a rule of 0 means any
					// non-empty value rather than a length of zero.
					if (request.getEin() == 0) {
						valid = carInfo.getEin().length() > 0;
					} else {
						valid = (request.getEin() == carInfo.getEin().length());
					}
				}
			}
			// The same three-way rule, reached only if the previous field passed. With a rule of
			// 4, an 8-character value such as "ABCD1234" fails, because the comparison is on the
			// whole string length and nothing is cut down first.
			if (valid && request.getVin() != -1) {
				valid = carInfo.getVin() != null;
				if (valid) {
					if (request.getVin() == 0) {
						valid = carInfo.getVin().length() > 0;
					} else {
						valid = (request.getVin() == carInfo.getVin().length());
					}
				}
			}
			// The third field follows the same pattern. When getDjzsbh() is -1 the field may be
			// null or empty and still pass.
			if (valid && request.getDjzsbh() != -1) {
				valid = carInfo.getDjzsbh() != null;
				if (valid) {
					if (request.getDjzsbh() == 0) {
						valid = carInfo.getDjzsbh().length() > 0;
					} else {
						valid = (request.getDjzsbh() == carInfo.getDjzsbh().length());
					}
				}
			}
			
			// The four boolean rules only require a non-null, non-empty string. They have no
			// length rule, so a single character satisfies them.
			if (valid && request.isUsername()) {
				valid = (carInfo.getUsername() != null && carInfo.getUsername().length() > 0);
			}
			if (valid && request.isPassword()) {
				valid = (carInfo.getPassword() != null && carInfo.getPassword().length() > 0);
			}
			if (valid && request.isOwner()) {
				valid = (carInfo.getOwner() != null && carInfo.getOwner().length() > 0);
			}
			if (valid && request.isSfz()) {
				valid = (carInfo.getSfz() != null && carInfo.getSfz().length() > 0);
			}
			// Writing the result onto carInfo lets code that later holds only the CarInfo see the
			// same outcome as the return value. This line runs only when no exception occurred
			// above it.
			carInfo.setValid(valid);
		} catch (Exception e) {
			// Any runtime exception, such as an unknown city or a null city, marks the car
			// invalid. Resetting valid matters because it may already have been set true before
			// the throw.
			carInfo.setValid(false);
			valid = false;
		}
		// The return value always matches what was last passed to carInfo.setValid on both paths.
		return valid;
	}
}
