package com.zaltelio.tms.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 문자열 관련 static helper.
 */
public final class StringUtils {

    /**
     * The suffix is the two characters taken from the post id, so there is one table per month
     * value, e.g. TMS_SEND_LIST_03.
     */
    private static final String SEND_LIST_TABLE_PREFIX = "TMS_SEND_LIST_";

    /** 휴대폰 번호: 010, 011, 016, 017, 018, 019 로 시작하는 10~11 자리 숫자 ('-' 제거 후). */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^01[016789]\\d{7,8}$");

    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private StringUtils() {
    }

    /**
     * null, empty or blank.
     */
    public static boolean isNull(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * null becomes "".
     */
    public static String validString(String str) {
        return str == null ? "" : str;
    }

    /**
     * 발송 리스트 테이블 이름: post id 의 5~6 번째 글자(월). 예: "2016030100001" -> "TMS_SEND_LIST_03".
     */
    public static String getSendListTable(String postId) {
        // Only the length is checked. substring(4, 6) takes the fifth and sixth characters as they
        // stand.
        if (postId == null || postId.length() < 6) {
            throw new IllegalArgumentException("invalid postId for send list table : " + postId);
        }
        return SEND_LIST_TABLE_PREFIX + postId.substring(4, 6);
    }

    /**
     * true when the value is not a plain mobile phone number (so an encrypted value is an error).
     */
    public static boolean isSmsError(String phone) {
        if (isNull(phone)) {
            return true;
        }
        // Hyphens are removed before matching, so "010-1234-5678" passes. Spaces inside the number
        // or a "+82" prefix fail.
        return !PHONE_PATTERN.matcher(phone.trim().replaceAll("-", "")).matches();
    }

    /**
     * 통신사 코드 (번호 앞자리 기준). 010 등 앞자리로 알 수 없는 번호는 "ETC".
     */
    public static String getTeleCom(String phone) {
        if (isNull(phone)) {
            return "ETC";
        }
        // Only the prefix is looked at, not the length. 010 matches no branch and falls through to
        // ETC.
        String number = phone.trim().replaceAll("-", "");
        if (number.startsWith("011") || number.startsWith("017")) {
            return "SKT";
        } else if (number.startsWith("016") || number.startsWith("018")) {
            return "KT";
        } else if (number.startsWith("019")) {
            return "LGT";
        }
        return "ETC";
    }

    /**
     * true for a null or malformed email address.
     */
    public static boolean isEmailError(String email) {
        if (isNull(email)) {
            return true;
        }
        return !EMAIL_PATTERN.matcher(email.trim()).matches();
    }

    /**
     * '@' 뒤의 도메인 (소문자). '@' 가 없으면 null.
     */
    public static String getDomain(String email) {
        if (email == null) {
            return null;
        }
        int idx = email.lastIndexOf('@');
        if (idx < 0) {
            return null;
        }
        return email.substring(idx + 1).trim().toLowerCase();
    }

    /**
     * Field name -> value for every non-static field of the object's class and its superclasses.
     */
    public static Map<String, Object> convertObjectToMap(Object obj) {
        // A null object gives an empty map, never null.
        Map<String, Object> map = new HashMap<String, Object>();
        if (obj == null) {
            return map;
        }
        // Walks from the concrete class up to, but not including, Object, so Object's fields never
        // appear.
        for (Class<?> clazz = obj.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                // A subclass field is read first, so a same-named superclass field is shadowed and
                // its value is not in the map.
                if (Modifier.isStatic(field.getModifiers()) || map.containsKey(field.getName())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    map.put(field.getName(), field.get(obj));
                } catch (IllegalAccessException e) {
                    // One unreadable field aborts the whole conversion rather than being skipped.
                    throw new IllegalStateException("cannot read field " + field.getName(), e);
                }
            }
        }
        return map;
    }
}
