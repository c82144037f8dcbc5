/*
 * Serializable type with no fields or methods, so its instances carry no data.
 */
package com.priratra.mozhao.bean;

import java.io.Serializable;

public class VideoTemplateInfo implements Serializable {
}
