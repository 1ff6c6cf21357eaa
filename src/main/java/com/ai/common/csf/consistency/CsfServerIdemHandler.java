/*
 * Singleton holding per-thread call state for idempotence and consistency recording. A call builds
 * a ConsistencyContext with initConsistencyContext, then decideNeedRecord sets its record flags,
 * tryToAcceptBusiCallCode fills in the call code and region, checkIdempotenceDate looks up a
 * stored response, saveIdempotenceData stores one and saveUniFormityData queues a record. The
 * later steps read the context set on the current thread, so initConsistencyContext must run first
 * there.
 */
package com.ai.common.csf.consistency;

import com.ai.aif.csf.api.server.request.executor.UniformContext;
import com.ai.appframe2.privilege.UserInfoInterface;
import com.ai.common.csf.consistency.bean.BeanHolder;
import com.ai.common.csf.consistency.bean.ConsistencyContext;
import com.ai.common.csf.consistency.bean.IdempotenceDateHolder;
import com.ai.common.csf.consistency.persistence.PersistenceHandler;
import com.ai.common.esb.Constant;

import java.io.InputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps one ConsistencyContext per thread, stores responses for idempotence and hands
 * consistency records to PersistenceHandler. Settings come from consistency.properties.
 */
public class CsfServerIdemHandler {
	private static Log log = LogFactory.getLog(CsfServerIdemHandler.class);

	private static final CsfServerIdemHandler instance = new CsfServerIdemHandler();

	/**
	 * Set by initConsistencyContext, replacing any earlier context on the thread, and left in
	 * place until clearConsistencyContext removes it.
	 */
	private ThreadLocal<ConsistencyContext> contexts = new ThreadLocal<ConsistencyContext>();

	private Properties config = new Properties();

	private Set<String> idempotenceServices;

	private Set<String> uniFormityServices;

	private CsfServerIdemHandler() {
		// A missing or unreadable file is only logged; the properties stay empty and both service
		// lists come out empty.
		try (InputStream in = CsfServerIdemHandler.class.getResourceAsStream("/consistency.properties")) {
			config.load(in);
		} catch (Exception e) {
			log.error("读取 consistency.properties 失败", e);
		}
		idempotenceServices = readList("idempotence.services");
		uniFormityServices = readList("consistency.services");
	}

	private Set<String> readList(String key) {
		// Splits a comma list and trims each entry, so " A, B ,C" gives {A, B, C}; a missing key
		// splits "" into no tokens and gives an empty set.
		return new HashSet<String>(Arrays.asList(StringUtils.stripAll(StringUtils.split(config.getProperty(key, ""), ','))));
	}

	public static CsfServerIdemHandler instance() {
		return instance;
	}

	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(config.getProperty("jdbc.url"), config.getProperty("jdbc.user"),
				config.getProperty("jdbc.password"));
	}

	public void initConsistencyContext(ConsistencyContext context) {
		context.setTime(new Timestamp(System.currentTimeMillis()));
		contexts.set(context);
	}

	/**
	 * The business params become the single in-param entry, and busiCallCode comes from sysParam
	 * when that map exists; needJudgeInterfaceType lets decideNeedRecord apply the service lists.
	 */
	public void initConsistencyContext(UniformContext requestContext) {
		ConsistencyContext context = new ConsistencyContext();
		context.setServiceCode(requestContext.getServiceCode());
		List<Object> inparams = new ArrayList<Object>();
		inparams.add(requestContext.getBusiParam());
		context.setInParamInstances(inparams);
		Map sysParam = requestContext.getSysParam();
		if (sysParam != null) {
			context.setBusiCallCode((String) sysParam.get("busiCallCode"));
		}
		context.setNeedJudgeInterfaceType(true);
		initConsistencyContext(context);
	}

	public ConsistencyContext getConsistencyContext() {
		return contexts.get();
	}

	public void clearConsistencyContext() {
		contexts.remove();
	}

	/**
	 * Sets the two record flags from the service lists when the context asks for it.
	 */
	public ConsistencyContext decideNeedRecord() {
		ConsistencyContext context = getConsistencyContext();
		// A null context is returned as is. With ORDER_CREATE listed only in idempotence.services,
		// recordIdempotence becomes true and recordUniFormity false.
		if (context != null && context.isNeedJudgeInterfaceType()) {
			context.setRecordIdempotence(idempotenceServices.contains(context.getServiceCode()));
			context.setRecordUniFormity(uniFormityServices.contains(context.getServiceCode()));
		}
		return context;
	}

	public void tryToAcceptBusiCallCode(UserInfoInterface user) {
		ConsistencyContext context = getConsistencyContext();
		// A blank code (null, empty or spaces) is replaced by a random 32-character hex UUID
		// without dashes. thisGenerate then makes checkIdempotenceDate skip the query, since no
		// stored row can carry that code.
		if (StringUtils.isBlank(context.getBusiCallCode())) {
			context.setBusiCallCode(UUID.randomUUID().toString().replace("-", ""));
			context.setThisGenerate(true);
		}
		Object regionId = user == null ? null : user.get(Constant.PublicInfo.REGIONID);
		if (context.getRegionId() == null && regionId != null) {
			context.setRegionId(String.valueOf(regionId));
		}
	}

	/**
	 * The stored response for this busi call code, null when there is none.
	 */
	public IdempotenceDateHolder checkIdempotenceDate() {
		ConsistencyContext context = getConsistencyContext();
		if (context.isThisGenerate()) {
			return null;
		}
		try (Connection conn = getConnection();
				PreparedStatement ps = conn.prepareStatement(
						"SELECT RESPONSE FROM CSF_IDEMPOTENCE WHERE BUSI_CALL_CODE = ? AND SERVICE_CODE = ?")) {
			ps.setString(1, context.getBusiCallCode());
			ps.setString(2, context.getServiceCode());
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			}
			// Only the first matching row is read; its bytes are Java-serialized and turn back
			// into the response object.
			return new IdempotenceDateHolder(SerializationUtils.deserialize(rs.getBytes(1)), false);
		} catch (Exception e) {
			// Any failure, from the connection to deserialization, is logged and returned as
			// selectError with no value, which keeps it apart from the plain null meaning no
			// stored row.
			log.error("查询等幂性数据失败. 完整信息: " + context, e);
			return new IdempotenceDateHolder(null, true);
		}
	}

	/**
	 * The response must be Serializable or the cast fails; SQL and cast errors go to the caller.
	 */
	public void saveIdempotenceData(UserInfoInterface user) throws Exception {
		ConsistencyContext context = getConsistencyContext();
		try (Connection conn = getConnection();
				PreparedStatement ps = conn.prepareStatement("INSERT INTO CSF_IDEMPOTENCE "
						+ "(BUSI_CALL_CODE, SERVICE_CODE, REGION_ID, RESPONSE, CREATE_TIME) VALUES (?, ?, ?, ?, ?)")) {
			ps.setString(1, context.getBusiCallCode());
			ps.setString(2, context.getServiceCode());
			ps.setString(3, context.getRegionId());
			ps.setBytes(4, SerializationUtils.serialize((Serializable) context.getResponse()));
			ps.setTimestamp(5, context.getTime());
			ps.executeUpdate();
		}
	}

	/**
	 * Queues the record for the saving thread; no database work on the caller's thread.
	 */
	public void saveUniFormityData(Throwable t) {
		// The error text is the throwable's toString cut to 4000 characters, and null when nothing
		// failed.
		String errorInfo = t == null ? null : StringUtils.left(t.toString(), 4000);
		PersistenceHandler.instance().addBean(new BeanHolder(getConsistencyContext(), errorInfo));
	}
}
