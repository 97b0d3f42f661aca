/*
 * Empty data class, so Lombok generates only equals, hashCode and toString.
 */
package com.zaltelio.tms.batch.domain;

import lombok.Data;

@Data
public class InAppMessage {

}
