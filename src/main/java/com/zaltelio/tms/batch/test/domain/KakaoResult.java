/*
 * Holds one row of message result values as public String fields and fills them from a string map
 * by reflection, matching each field's exact name to a map key; Lombok adds accessors whose
 * setters return this for chaining.
 */
package com.zaltelio.tms.batch.test.domain;

import java.lang.reflect.Field;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class KakaoResult {
    	
	public String id;
	public String status;
	public String priority;
	public String reserved_date;
	public String sender_key;
	public String phone_number;
	public String template_code;
	public String message;
	public String button_url;
	public String attachment_json;
	public String bill_code;
	public String resend_mt_type;
	public String resend_mt_from;
	public String resend_mt_to;
	public String resend_mt_title;
	public String resend_mt_message_reuse;
	public String resend_mt_message;
	public String request_uid;
	public String request_date;
	public String response_date;
	public String response_code;
	public String report_type;
	public String report_date;
	public String report_code;
	public String arrival_date;
	public String resend_report_code;
	public String resend_arrival_date;
	public String sender_code;
	public String img_url;
	public String img_file_path;
	public String etc1;
	public String etc2;
	public String etc3;
	public String etc4;
	public String etc5;
	public String etc6;

	/**
	 * Set apart from the columns above, but setData still fills it from a map key named yyyymm.
	 */
	public String yyyymm;

	/**
	 * Overwrites every public field with the map value under the identical name, so a key absent
	 * from a standard map sets that field to null and clears any earlier value.
	 */
	public void setData(Map<String, String> map) {
		Field[] fields = KakaoResult.class.getFields();

		for (Field field : fields) {
			try {
				// A failure on one field is only printed and the loop continues, which can leave
				// the object partly filled.
				field.set(this, map.get(field.getName()));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
}
