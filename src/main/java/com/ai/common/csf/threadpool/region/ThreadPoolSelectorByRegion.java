/*
 * Picks the thread-pool key for an incoming CSF call from the caller's user info found in the
 * system parameters. select tries these sources in order and returns the first one found: the
 * region that billCenter maps the billId to, a REGIONID or REGIONCODE listed in REGION_ZJ, and the
 * opRegionCode value. Every other case, including any exception, gives DEFAULT_RETURN. provideFunc
 * supplies the framework with a substring-based match function.
 */
package com.ai.common.csf.threadpool.region;

import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.executor.request.utils.UserInfoUtils;
import com.ai.aif.csf.thread.pool.ThreadPoolKeySelector;
import com.ai.appframe2.complex.center.CenterInfo;
import com.ai.appframe2.complex.center.interfaces.ICenter;
import com.ai.appframe2.privilege.UserInfoInterface;
import com.ai.common.center.BillIdCenterImpl;
import com.ai.common.esb.Constant;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 自定义线程组分配
 * 以地市为组
 * 
 *
 */
public class ThreadPoolSelectorByRegion extends ThreadPoolKeySelector.AbstractThreadPoolKeySelector{
	
	private static Log log = LogFactory.getLog(ThreadPoolSelectorByRegion.class);
	
	/**
	 * Key in sysParam under which the caller's user info is looked up; its value may be a
	 * UserInfoInterface or a Map.
	 */
	private static final String USER_INTERFACE_KEY = "userInfo";
	
	private static final String DEFAULT_RETURN = "000";
	
	/**
	 * Maps a billId to a CenterInfo whose region becomes the pool key; each selector instance
	 * creates its own.
	 */
	private ICenter billCenter = new BillIdCenterImpl();

	/**
	 * 浙江地市集合
	 */
	private static final Set<String> REGION_ZJ = new HashSet<String>();
	
	static {
		// REGIONID and REGIONCODE are only accepted when they equal one of these eleven codes;
		// opRegionCode is not checked against them.
		REGION_ZJ.add("570");
		REGION_ZJ.add("571");
		REGION_ZJ.add("572");
		REGION_ZJ.add("573");
		REGION_ZJ.add("574");
		REGION_ZJ.add("575");
		REGION_ZJ.add("576");
		REGION_ZJ.add("577");
		REGION_ZJ.add("578");
		REGION_ZJ.add("579");
		REGION_ZJ.add("580");
	}
	
	/**
	 * 根据 Set 集合进行匹配使用
	 */
	@Override
	public ThreadPoolKeySelector.ExpressionFunc provideFunc() {
		return new ThreadPoolKeySelector.ExpressionFunc() {
			public boolean match(String input, String expression) {
				// True when input appears anywhere in expression. For example, input "571" against
				// "570,571" gives index 4 and a match, and a shorter input such as "57" would
				// match too.
				return expression.indexOf(input) > -1;
			}
		};
	}

	 /**
     * 根据csf接口信息获取线程组 key
     * sysParam 中不存在 userInfo, 那么线程组为 000
     * userInfo中存在 billId, 则通过 billCenter 查找 region   == 地市
     * 不存在 billId 的, 取 REGION_ID || REGIONCODE || opRegionCode
     * 上述都没有, 取  000
     */
	@Override
	public String select(String serviceCode, Map busiParam, Map sysParam) {
		if(log.isDebugEnabled()){
			log.debug("csf接口 : " + serviceCode);
			log.debug("csf接口,sysParam : " + sysParam);
			log.debug("csf接口,busiParam : " + busiParam);
		}
		// Either null returns "000" before any lookup.
		if(sysParam == null || serviceCode == null){
			return DEFAULT_RETURN;
		}
		UserInfoInterface userInfo = null;
		/** 系统通用参数集合 */
		try {
			Object userFromClient = sysParam.get(USER_INTERFACE_KEY);
			if(userFromClient != null){
				// Values of any other type leave userInfo null and fall through to the default.
				if (userFromClient instanceof UserInfoInterface){
					userInfo = (UserInfoInterface) userFromClient;
				}
				else if (userFromClient instanceof Map) {
					try {
						userInfo = UserInfoUtils.constructUserInfoFromMap((Map)userFromClient);
					} catch (Exception e) {
						throw new CsfException(CsfError.SET_USERINFO_BY_HANDLER_ERROR, new Object[] { userFromClient }, e);
					}
				}
			}
			
			if (userInfo != null) {
				// A non-String billId fails this cast, and the outer catch then returns the
				// default.
				String billId = (String) userInfo.get("billId");
				/** 按 billId 进行分组 */
				if (billId != null) {
					try {
						CenterInfo centerInfo = billCenter.getCenterByValue(billId);

						if (centerInfo != null) {
							if (log.isDebugEnabled()) {
								log.debug("根据 userInfo 中的 billId : " + billId);
								log.debug("得到 centerInfo : " + centerInfo);
								log.debug("得到 center : " + centerInfo.getCenter());
								log.debug("得到 region : " + centerInfo.getRegion());
							}
							// A null centerInfo, or a lookup exception that is only logged, falls
							// through to the region checks below.
							return centerInfo.getRegion();
						}
					} catch (Exception e) {
						log.error("线程根据 billid : " + billId + " 路由失败!");
						log.error(e);
					}
				}
				/** 按市进行分组 */
				String regionId = null;
				// REGIONID wins over REGIONCODE, and each is taken only if it is in REGION_ZJ. For
				// example, REGIONID "999" with REGIONCODE "571" returns "571".
				if(userInfo.get(Constant.PublicInfo.REGIONID) != null && REGION_ZJ.contains(userInfo.get(Constant.PublicInfo.REGIONID))){
					regionId = (String) userInfo.get(Constant.PublicInfo.REGIONID);
				} else if(userInfo.get(Constant.PublicInfo.REGIONCODE) != null && REGION_ZJ.contains(userInfo.get(Constant.PublicInfo.REGIONCODE))){
					regionId = (String) userInfo.get(Constant.PublicInfo.REGIONCODE);
				}
				if (regionId != null) {
					if (log.isDebugEnabled()) {
						log.debug("根据 userInfo 中的 REGION_ID 或  REGIONCODE : " + regionId);
					}
					return regionId;
				}
				/** 按操作市进行分组 */
				String opeRegion = (String) userInfo.get("opRegionCode");
				// opRegionCode is returned as is, with no REGION_ZJ check, so any non-null value
				// becomes a pool key.
				if (opeRegion != null) {
					if (log.isDebugEnabled()) {
						log.debug("根据 sysParam 中的 opRegionCode : " + opeRegion);
					}
					return opeRegion;
				}
			}
		} catch (Exception e) {
			// Any exception above, including the CsfException from the map conversion, is only
			// logged and the default key is returned.
			log.error("线程路由失败, 走默认线程组!");
			log.error(e);
		}
		if (log.isDebugEnabled()) {
			log.debug("取得不到符合要求的地市信息, 返回默认 " + DEFAULT_RETURN + " ");
		}
		return DEFAULT_RETURN;
	}

}
