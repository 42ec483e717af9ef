/*
 * Decodes Feign responses only for methods whose declared return type is BaseResult, delegating
 * the body to the wrapped decoder and turning a BaseResult that reports failure into a
 * StatusException.
 */
package org.cyrovan.framework.feign;

import feign.Response;
import feign.codec.Decoder;

import java.io.IOException;
import java.lang.reflect.Type;

import org.cyrovan.framework.bean.BaseResult;
import org.cyrovan.framework.code.StatusInfo;
import org.cyrovan.framework.exception.StatusException;
import org.springframework.cloud.openfeign.support.ResponseEntityDecoder;

/**
 * FeignClient返回值的解码类，要求返回值为BaseResult，业务失败时抛出异常
 */
public class ClientEntityDecoder extends ResponseEntityDecoder {

    public ClientEntityDecoder(Decoder decoder) {
        super(decoder);
    }

    @Override
    public Object decode(Response response, Type type) throws IOException {
        // The check is a type-name prefix, so BaseResult and parameterized forms such as
        // BaseResult<Foo> pass; any other return type fails before the body is read.
        if (!type.getTypeName().startsWith(BaseResult.class.getName())) {
            throw new StatusException(StatusInfo.notSupported()
                    .setAnyMessage("Client 定义错误,返回值不是BaseResult"));
        }
        Object result = super.decode(response, type);
        if (result instanceof BaseResult
                && !((BaseResult) result).isSuccess()) {
            // The decoded BaseResult itself becomes the exception's content, so the caller sees
            // the remote status.
            throw new StatusException((BaseResult) result);
        }
        return result;
    }
}
