/*
 * Holds four string routing values; Lombok @Data generates accessors, equals, hashCode and
 * toString.
 */
package org.cyrovan.framework.canary.core;

import lombok.Data;

@Data
public class CanaryHeader {

    private String targetIp;
    private String deviceId;
    private String clientId;
    private String targetId;
}
