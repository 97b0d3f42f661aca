package com.zaltelio.tms.batch.job.partition;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 *  회원 데이터 파티셔닝
 *
 * 
 * </pre>
 */
public class KeyDivider {

    private static final Logger log = LoggerFactory.getLogger(KeyDivider.class);

    // 파티션 정보 담아두는 배열
    private int[] divisionCount;
    private String[] ids;
    // 현재 검색 위치
    private int position = 0;
    // 파티셔닝할 경우 누적 값
    private int cumulativeCount = 0;
    private String keyName;
    private String valueName;

    public KeyDivider(String key, String value) {
        this.keyName = key;
        this.valueName = value;
    }

    /**
     * 참여율 조회
     *
     * @param server
     * @return double
     */
    public double getPercent(Properties server) {
        // A server with no rate property is given 50 percent.
        return Double.parseDouble(server.getProperty(valueName, "50"));
    }

    /**
     * <pre>
     * 파티션 나눌 서버가 모두 없는것이 예외처리 대상 리턴
     * 예외처리 시 기본 파티션(범위 10억)으로 초기화
     *
     * @param totalCount
     * @param idList
     *
     * @return boolean
     */
    public boolean isServerListZero(int totalCount, List<Properties> idList) {

        if (idList == null || idList.isEmpty()) {
            defaultInit();
            return true;
        }
        return false;
    }

    /**
     * 예외처리 default partitioner
     * 단일 서버 "01" 에 범위 10억으로 설정
     *
     * @return void
     */
    public void defaultInit() {
        // With a fresh divider, position is 0, so this builds one partition: server "01" covering
        // counts below one billion.
        divisionCount = new int[position + 1];
        divisionCount[position] = 1000000000;
        ids = new String[position + 1];
        ids[position] = "01";
    }

    public void defaultInit(int totalCount) {

        if (totalCount <= 0) {
            defaultInit();
            return;
        }

        // This gives arrays of length two, because position is 0 here; totalCount of 10 gives
        // boundaries 5 and 11.
        int _position = position + 1;
        this.divisionCount = new int[_position + 1];
        this.ids = new String[_position + 1];

        this.divisionCount[0] = totalCount / 2;
        this.ids[0] = "01";

        // totalCount + 1 makes the last boundary exceed every count from 0 to totalCount.
        this.divisionCount[1] = totalCount + 1;
        this.ids[1] = "02";
    }


    /**
     * <pre>
     * count 보다 큰 범위를 가진 첫 파티션으로 position 을 조정함.
     *
     * @param count
     * @return void
     */
    public void setPosition(int count) {

        for (int i = 0; i < divisionCount.length; i++) {
            if (divisionCount[i] > count) {
                position = i;
                return;
            }
        }
    }

    /**
     * 데이터 파티션 나누는 함수
     * 파티션 : [서버아이디, 해당아이디 범위 수]
     * <pre>
     * totalCount 전체 회원수
     * serverList : 서버별 참여율 리스트
     * divisionId 나누어진 아이디 레인지별 서버 [서버 01, count id 2000), [서버 02, count 2000~5000)...
     *
     * @param totalCount
     * @param serverList
     * @return void
     * @throws java.lang.Exception
     */
    public void divisionId(int totalCount, List<Properties> serverList) throws Exception {

        if (isServerListZero(totalCount, serverList)) {
            return;
        }

        try {
            divisionCount = new int[serverList.size()];
            ids = new String[serverList.size()];

            for (int i = 0; i < divisionCount.length; i++) {
                // Boundaries are cumulative upper limits. With total 10 and rates 10, 10 and 80,
                // they are 1, 2 and 10, and the last becomes 14 below. Rates that sum above 100
                // push boundaries past the total.
                divisionCount[i] = (int) (totalCount * getPercent(serverList.get(i)) / 100.0) + cumulativeCount;
                // A zero boundary becomes 1 so the first server still gets count 0.
                if (divisionCount[i] == 0) {
                    divisionCount[i] = 1;
                }
                // 파티셔닝된 전체 회원 누적
                cumulative(divisionCount[i]);
                ids[i] = serverList.get(i).getProperty(keyName);
            }

            // 마지막 파티션 범위를 늘려 비율 계산에서 남은 회원을 포함
            divisionCount[divisionCount.length - 1] = divisionCount[divisionCount.length - 1] + serverList.size() + 1;

        } catch (Exception e) {
            log.error("divisionServer error", e);
            // 예외처리 시 기본 파티션으로 초기화
            defaultInit();
        }

    }

    /**
     * 파티셔닝 누적 값 저장
     *
     * @param count
     * @return void
     */
    private void cumulative(int count) {
        cumulativeCount = count;
    }

    /**
     * <pre>
     * 회원 아이디 int 값을 파라미터로 넘기고 해당 id에 해당하는 파티셔닝 server id return
     * 전달받은 count가 파티션별 범위에 없을 경우 다음 파티션의 id return (position 변수 증가)
     *
     * @param count
     * @return str
     */
    public String getId(long count) {

        String result = "";
        try {
            // Counts must arrive in increasing order. Position only moves forward, one partition
            // per call, so a count that skips a whole partition is given to the next server
            // anyway.
            if (divisionCount[position] > count) {
                result = ids[position];
            } else {
                result = ids[++position];
            }
        } catch (Exception e) {
            log.error("count :{}, divisionCount:{}, position:{}", count, divisionCount.length, position);
            e.printStackTrace();
            // 마지막 파티션을 넘는 count 는 마지막 파티션의 id 로 set함
            position = ids.length - 1;
            result = ids[position];
        }

        return result;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < divisionCount.length; i++) {
            try {
                if (i > 0) {
                    sb.append(" , ");
                }
                sb.append("{id[").append(i).append("]=").append(ids[i]).append(",");
                sb.append("divisionCount[").append(i).append("]=").append(divisionCount[i]).append("}");
            } catch (Exception e) {
                log.error("toString error [toString:{}]", sb.toString(), e);
            }
        }
        return sb.toString();
    }

    public static void main(String args[]) {

        KeyDivider s = new KeyDivider("SERVER_ID", "PARTICIPATION_RATE");

        ArrayList<Properties> list = new ArrayList<Properties>();

        Properties prop = new Properties();
        prop.setProperty("SERVER_ID", "01");
        prop.setProperty("PARTICIPATION_RATE", "10.0");
        list.add(prop);

        Properties prop1 = new Properties();
        prop1.setProperty("SERVER_ID", "02");
        prop1.setProperty("PARTICIPATION_RATE", "10.0");
        list.add(prop1);

        Properties prop2 = new Properties();
        prop2.setProperty("SERVER_ID", "03");
        prop2.setProperty("PARTICIPATION_RATE", "80.0");
        list.add(prop2);

        try {
            int targetCnt = 10;
            s.divisionId(targetCnt, list);
            for (int i = 0; i < targetCnt; i++) {
                System.out.println(i + " " + s.getId(i));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        System.out.println(s.toString());

    }
}
