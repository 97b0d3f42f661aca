-- Rows the platform writes for the fatigue tests, on 2024-06-10. Site 7 allows 2 a day and 5 a month, site 8 1 and 3.
-- Campaign post 2024061000001 (email, TMS_SEND_LIST_06): f1-f6 on server 01, f7 on 02; f2 is also in post 2024061000002.
-- Auto send 20240610_3 (push, site 8): a1-a4 on server 01; a2 is also in send 20240610_4.
INSERT INTO TMS_SITE_FATIGUE_SETTING VALUES (7, 2, 5), (8, 1, 3);
INSERT INTO TMS_SEND_LIST_06 (CHN_TYPE, POST_ID, SERVER_ID, TMS_M_ID) VALUES ('EM','2024061000001','01','f1'), ('EM','2024061000001','01','f2'),
 ('EM','2024061000001','01','f3'), ('EM','2024061000001','01','f4'), ('EM','2024061000001','01','f5'), ('EM','2024061000001','01','f6'),
 ('EM','2024061000001','02','f7'), ('EM','2024061000002','01','f2');
INSERT INTO TMS_CAMP_SCHEDULE (POST_ID, SERVER_ID) VALUES ('2024061000001','01'), ('2024061000001','02'), ('2024061000002','01');
INSERT INTO TMS_AUTO_SEND_LIST (WORKDAY, SEQNO, SERVER_ID, CHN_TYPE, TMS_M_ID) VALUES ('20240610',3,'01','PU','a1'), ('20240610',3,'01','PU','a2'),
 ('20240610',3,'01','PU','a3'), ('20240610',3,'01','PU','a4'), ('20240610',4,'01','PU','a2');
INSERT INTO TMS_AUTO_SCHEDULE (WORKDAY, SEQNO, SERVER_ID) VALUES ('20240610',3,'01'), ('20240610',4,'01');
-- sent counts: under (f1, a4), at the day limit (f2, a2), past it (f3, f7), at the month limit on an earlier day (f4, a3),
-- last month's (f5), another channel's (f1 SM) and another site's (f6 on site 8)
INSERT INTO TMS_FATIGUE_INFO VALUES (7,'EM','f1','20240610',1,1), (7,'SM','f1','20240610',9,9), (7,'EM','f2','20240610',2,2),
 (7,'EM','f3','20240610',3,3), (7,'EM','f4','20240605',4,5), (7,'EM','f5','20240531',9,9), (8,'EM','f6','20240610',9,9), (7,'EM','f7','20240610',5,5),
 (8,'PU','a2','20240610',1,1), (8,'PU','a3','20240601',2,3), (8,'PU','a4','20240610',0,2);
