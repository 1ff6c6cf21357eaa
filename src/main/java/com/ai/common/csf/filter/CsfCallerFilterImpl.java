/*
 * Converts exceptions from the rest of the CSF server chain into a form chosen by whether the call
 * is an ESB service. The service code is stored in TempInfo before the chain runs. On failure,
 * TempInfo.getIsEsbService picks between writing an error map as the response and handing the
 * error to ExceptionUtil.throwCsfBusiException. TempInfo is cleared afterwards on every exit path.
 */
package com.ai.common.csf.filter;

import com.ai.aif.csf.api.server.request.executor.UniformContext;
import com.ai.aif.csf.api.server.request.filter.IFilter;
import com.ai.aif.csf.api.server.request.filterchain.IFilterChain;
import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.common.esb.util.ExceptionUtil;
import com.ai.common.esb.util.TempInfo;
import com.ai.common.i18n.BusinessException;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CSF服务端的过滤器
 *
 */
public class CsfCallerFilterImpl implements IFilter{
    
    private static Log log = LogFactory.getLog(CsfCallerFilterImpl.class);

    /**
     * 接口调用时的CsfException处理,按是否为Esb服务分别处理
     */
    @Override
    public void doFilter(UniformContext requestContext, IFilterChain chain) throws CsfException {
        String serviceCode = requestContext.getServiceCode();
        TempInfo tempInfo = TempInfo.getTempInfo();
        tempInfo.setServiceCode(serviceCode);
        try {
            chain.doFilter(requestContext);
        } catch (Exception ex) {
            // Only a CsfException is converted; any other exception is rethrown as is.
            if(ex instanceof CsfException){
                String csfErrCode = ((CsfException) ex).getExceptionCode();
                try {
                    Exception te = null;
                    if(CsfError.BUSINESS_EXECUTE_EXCEPTION.code().equals(csfErrCode)){//业务异常/约束异常已经传导出来,表明服务端业务同学没有处理,依旧定点处理
                        // The cause is passed on unchanged; if it is not an Exception the cast
                        // fails and the catch below wraps that failure.
                        te = (Exception) ex.getCause();
                    } else{ //当业务没有处理异常导致框架处理异常的时候,进行统一处理
                        if(tempInfo.getIsEsbService()){
                            log.error("CsfCallerFilterImpl  CsfException Info: " + ex.getMessage());
                            ex.printStackTrace();
                        }
                        // The code is switched so that a CsfException built in the catch below
                        // carries the business-execute code rather than the framework one.
                        csfErrCode = CsfError.BUSINESS_EXECUTE_EXCEPTION.code();
                        String busiUnionErrCode = "COMMS00000001";
                        // The message prefers the wrapped exception's text over the framework
                        // wrapper's own message, and is passed with the service code as the two
                        // message arguments.
                        String msg = ex.getMessage();
                        if (ex.getCause() != null) {
							msg = ex.getCause().getMessage();
						}
                        te = new BusinessException(busiUnionErrCode, new Object[]{serviceCode, msg});
                    }
                    if(tempInfo.getIsEsbService()){//ESB接口调用
                        Map errMap = ExceptionUtil.dealException(te, serviceCode);
                        // On the ESB path the error becomes the normal response and nothing is
                        // thrown to the caller.
                        requestContext.setResponse(errMap);
                        // 异常已经处理完成, 直接返回
                    } else{//Csf接口调用
                        ExceptionUtil.throwCsfBusiException(te, serviceCode);
                    }
                } catch (Exception e) {
                    // Any exception from the handling above, including one thrown by
                    // throwCsfBusiException, reaches the caller as a CsfException with csfErrCode,
                    // the original message and that exception as cause.
                    throw new CsfException(csfErrCode, ex.getMessage(), e);
                }
            } else {
                throw ex;
            }
        } finally {
            // Clearing in finally keeps this call's service code out of later uses of the same
            // TempInfo.
            tempInfo.clear();
        }
    }
}
