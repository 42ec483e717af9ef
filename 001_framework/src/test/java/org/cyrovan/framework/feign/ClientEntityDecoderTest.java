/*
 * Starts a web server on a free loopback port with one endpoint that echoes a status code into a
 * BaseResult. It calls that endpoint through a Feign client whose three methods differ only in
 * declared return type, so the service's decoder sees each kind of answer. One port value backs
 * both server.port and results.url, so the client always reaches this server. The test expects two
 * things: a success is unwrapped into the BaseResult or Optional, and both a failing code and an
 * unsupported return type surface as a DecodeException wrapping a StatusException.
 */
package org.cyrovan.framework.feign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.sentinel.config.SentinelConfig;

import feign.codec.DecodeException;

import java.util.Optional;

import org.cyrovan.framework.bean.BaseResult;
import org.cyrovan.framework.code.StatusInfo;
import org.cyrovan.framework.exception.StatusException;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.commons.util.InetUtils;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.SocketUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Feign clients of a service decode through MSApplicationConfiguration's feignDecoder; the client
 * calls this test's own server. The port is free and chosen before start, because the client's url
 * is resolved when the clients are registered.
 */
@SpringBootTest(classes = ClientEntityDecoderTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class ClientEntityDecoderTest {

    @DynamicPropertySource
    static void port(DynamicPropertyRegistry registry) {
        // The port is probed once and captured by all three suppliers, so the server and the
        // client url agree on it; if another process takes it before the server binds, startup
        // fails.
        int port = SocketUtils.findAvailableTcpPort();
        registry.add("server.address", () -> "127.0.0.1");
        registry.add("server.port", () -> port);
        registry.add("results.url", () -> "http://127.0.0.1:" + port);
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableFeignClients(clients = ResultClient.class)
    static class App {
        @RestController
        static class ResultController {
            @GetMapping("/result")
            BaseResult<String> result(@RequestParam int code) {
                BaseResult<String> result = new BaseResult<>();
                result.setCode(code);
                result.setMessage("message " + code);
                result.setData("data");
                return result;
            }
        }
    }

    /**
     * With a fixed url the client calls that address directly instead of resolving "results"
     * through a registry; the placeholder takes the value registered in port().
     */
    @FeignClient(name = "results", url = "${results.url}")
    interface ResultClient {
        @GetMapping("/result")
        BaseResult<String> result(@RequestParam("code") int code);

        /**
         * Same endpoint as result(); only the Optional wrapper differs, to check that the decoder
         * looks inside it.
         */
        @GetMapping("/result")
        Optional<BaseResult<String>> optional(@RequestParam("code") int code);

        /**
         * Same endpoint again, declared as a plain String, which the decoder is expected to
         * refuse.
         */
        @GetMapping("/result")
        String plain(@RequestParam("code") int code);
    }

    @Autowired
    private ResultClient client;

    @Autowired
    private InetUtils inetUtils;

    @Test
    void feignAnswersAreDecodedAsBaseResult() {
        // Passing StatusInfo.SUCCESS as the code makes the server answer with a success result.
        BaseResult<String> ok = client.result(StatusInfo.SUCCESS);
        assertTrue(ok.isSuccess());
        assertEquals("data", ok.getData());
        assertEquals("data", client.optional(StatusInfo.SUCCESS).get().getData());

        // Feign hands the decoder's exception on as the cause of its DecodeException
        DecodeException failed = assertThrows(DecodeException.class, () -> client.result(409));
        // The cast assumes the decoder's StatusException is the cause; any other cause fails the
        // test with a ClassCastException.
        StatusException status = (StatusException) failed.getCause();
        assertEquals(409, status.getCode());
        assertEquals("message 409", status.getMessage());
        // The Optional wrapper does not bypass the status check: code 409 fails the same way.
        DecodeException optionalFailed = assertThrows(DecodeException.class, () -> client.optional(409));
        assertEquals(409, ((StatusException) optionalFailed.getCause()).getCode());

        // Even a success body fails when the declared type is String, and the cause carries the
        // notSupported code.
        DecodeException wrongType = assertThrows(DecodeException.class, () -> client.plain(StatusInfo.SUCCESS));
        assertEquals(StatusInfo.notSupported().getCode(), ((StatusException) wrongType.getCause()).getCode());

        assertEquals(inetUtils.findFirstNonLoopbackHostInfo().getIpAddress(),
                SentinelConfig.getConfig("csp.sentinel.heartbeat.client.ip"));
    }
}
