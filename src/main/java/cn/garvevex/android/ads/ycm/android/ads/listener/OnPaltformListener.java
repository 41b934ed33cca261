package cn.garvevex.android.ads.ycm.android.ads.listener;

/**
 * 平台选择 监听
 */
public interface OnPaltformListener {

	/**
	 * @return 是否处理
	 */
	boolean OnPaltformSelected(int platform);
}
