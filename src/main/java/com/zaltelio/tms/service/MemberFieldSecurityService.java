package com.zaltelio.tms.service;

import org.springframework.stereotype.Service;

/**
 * 회원 필드 보안 서비스. TargetProcessor 에 주입만 되고 호출되는 멤버는 없다.
 */
@Service
public class MemberFieldSecurityService {
}
