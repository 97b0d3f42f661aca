/*
 * Keeps a pool of logged-in XMPP connections to GCM's Cloud Connection Server for each API key and
 * hands them out round-robin. The constructor registers a process-wide parser for GCM extension
 * elements. init reads sender IDs and API keys with the query given through
 * setSelectAdroidAppInfo, which must be set first, and opens each pool through getConnection.
 * getConnection and connect share two maps keyed by API key, the pool and its next index, and both
 * are synchronized on this instance so that a rotation and a rebuild never interleave.
 */
package com.google.android.gcm.ccs.server;

import com.zaltelio.tms.batch.domain.App;
import com.zaltelio.tms.batch.domain.PushMessage;
import com.zaltelio.tms.batch.service.MqProducer;
import com.zaltelio.tms.batch.service.PushInfoService;
import com.zaltelio.tms.batch.service.PushResultService;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLSocketFactory;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CcsConnectionManager {
	private final static Logger log = LoggerFactory.getLogger(CcsConnectionManager.class);	
	
	@Autowired
	JdbcTemplate jdbcTemplate;
					
	@Autowired
	PushResultService pushResultSeviceImpl;
	
	@Value("#{config['xmpp.connection.size']}")
	private int maxConnection;
	 
	@Value("#{config['send.gcm.type']}")
	protected String gcmType;
	
	@Value("#{config['xmpp.upstream.use.flag']}")
	private boolean upstreamUseFlag;

	@Value("#{config['xmpp.ccs.host']}")
	private String ccsHost;

	@Value("#{config['xmpp.ccs.port']}")
	private int ccsPort;
	
	private String selectAdroidAppInfo;	
	/**
	 * For each API key, the list of maxConnection logged-in connections built by connect; the
	 * whole list is replaced at once, never a single entry.
	 */
	private ConcurrentHashMap<String, List<XMPPGCMConnection>> connectionStorage = new ConcurrentHashMap();
	/**
	 * For each API key, the pool slot that getConnection hands out next; connect resets it to 0.
	 */
	private ConcurrentHashMap<String, Integer> storageIdxMap = new ConcurrentHashMap();


	@Autowired
	private PushInfoService<App, PushMessage> pushInfoServiceImpl;	
	
	@Autowired
	@Qualifier("mqCampResProducer")
	private MqProducer mqCampResProducer;
	@Autowired
	@Qualifier("mqAutoResProducer")
	private MqProducer mqAutoResProducer;
		
	public CcsConnectionManager() {		
		// 연결이 끊겼을때 자동 연결 시도  
		ReconnectionManager.setEnabledPerDefault(true);
		// ProviderManager is static, so this registration applies to every Smack connection in the
		// process; the parser wraps the GCM element's text content in a GcmPacketExtension.
		ProviderManager.addExtensionProvider(GcmPacketExtension.GCM_ELEMENT_NAME, GcmPacketExtension.GCM_NAMESPACE,
				new ExtensionElementProvider<ExtensionElement>() {
					@Override
					public DefaultExtensionElement parse(XmlPullParser parser,
							int initialDepth) throws XmlPullParserException,
							IOException {
						String json = parser.nextText();
						return new GcmPacketExtension(json);
					}
				});
	}
	
	public void init() {
		// Connections are opened here only when send.gcm.type is xmpp, compared ignoring case; for
		// any other value init opens none.
		if(gcmType.equalsIgnoreCase("xmpp")){
			List<App> appInfoList = jdbcTemplate.query(this.selectAdroidAppInfo,  new RowMapper<App>() {			
				@Override
				public App mapRow(ResultSet rs, int rowNum) throws SQLException {
					App app = new App();
					// Only the project number and the first API key column are read, and a second
					// row with the same key reuses the pool already built for it.
					app.setGcmProjectNum(rs.getLong("GCM_PROJECT_NUM"));
					app.setGcmApiKey(rs.getString("GCM_API_KEY1"));
					return app;
				}
			});
			
			for (App appInfo : appInfoList) {
				long senderId = appInfo.getGcmProjectNum();
				String apiKey = appInfo.getGcmApiKey();
				
				// Keys of 20 characters or fewer, or none, are logged and skipped, with no
				// connection attempt.
				if(apiKey != null && apiKey.length() > 20) {
					if(getConnection(senderId, apiKey) == null)
						log.error("init connect() fail!  senderId : {}", senderId);
					else
						log.info("init connect() senderId : {}", senderId);					
				}else {
					log.error("init not try connecting!  senderId : {}", senderId);
				}
			}	
		}	
	}
	
	/**
	 * Round-robin example with maxConnection 3 and a new key: the first call finds no index and
	 * uses 0, and connect stores index 0; later calls return slots 0, 1, 2, 0, because the stored
	 * index is read first and then advanced modulo maxConnection. Returns null when connecting
	 * fails.
	 */
	public synchronized XMPPGCMConnection getConnection(long senderId, String apiKey) {
		int indicator = 0;
		if(storageIdxMap.containsKey(apiKey)) {
			indicator = storageIdxMap.get(apiKey);			
			// maxConnection must be positive; with 0 this modulo throws ArithmeticException.
			storageIdxMap.put(apiKey, (indicator + 1) % maxConnection);
			log.debug("getConnection indicator:{} senderId:{} ", indicator, senderId);
		}
		if(connectionStorage.containsKey(apiKey)) {			
			// A dropped or draining slot makes the key's whole pool be rebuilt, not just that one
			// slot.
			if(connectionStorage.get(apiKey).get(indicator).isConnected() &&
					!connectionStorage.get(apiKey).get(indicator).isDrainning()){
				return connectionStorage.get(apiKey).get(indicator);
			}else{
				// Drainning Connection의 경우 연결을 재설정하고 잠시 사용하지 않도록 할 필요가 있음
				// 연결에 문제가 있을 경우 등의 문제시 예외처리
				try {
					// The old list is kept here before connect overwrites the map entry, so its
					// connections can still be reached below.
					List<XMPPGCMConnection> oldConnList = connectionStorage.get(apiKey);
					connect(senderId, apiKey);
					// The replaced connections are not reconnected: a dropped one stays closed, a
					// draining one is closed by CCS once its acks are in.
					for (XMPPGCMConnection oldConn : oldConnList) {
						ReconnectionManager.getInstanceFor(oldConn).disableAutomaticReconnection();
					}
					log.debug("Reconnect and getConncetion()! indicator: {} senderId: {}", indicator, senderId);
					// connect reset the stored index to 0, but this call still returns the slot at
					// its own indicator from the new list.
					return connectionStorage.get(apiKey).get(indicator);
				} catch(Exception e) {
					// connect stores its list only after every connection has logged in, so when
					// it throws, the old pool stays in the map and null is returned.
					log.error("Retry getConncetion() error! indicator: {} senderId: {}, Error : {}", indicator, senderId, e);
					return null;
				}
			}							
		}else{
			try {
				connect(senderId, apiKey);					
				return connectionStorage.get(apiKey).get(indicator);					
			} catch(Exception e) {
				log.error("getConncetion() error! indicator: {} senderId: {}, Error : {}", indicator, senderId, e);
				return null;
			}				
		}
	}
	
	
	/*
	 * maxConnection 개의 연결을 생성하고
	 * 각 connection에 listener를 붙임
	 */
	public synchronized void connect(long senderId, String apiKey) throws XMPPException, IOException, SmackException {
		// Each connection is connected, given its listeners and then logged in; a failure on any
		// one throws before the map is touched.
		List<XMPPGCMConnection> connList = new ArrayList<XMPPGCMConnection>();
		
		for(int i=0; i<maxConnection; i++) {
			XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
				    .setServiceName("gcm.googleapis.com")
				    .setHost(ccsHost)
				    // Use of compression slows down the communication, increases reserved memory and increases CPU.
				    .setCompressionEnabled(false)
				    .setPort(ccsPort)
				    .setConnectTimeout(30*1000)
				    .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
				    // If presence packets should be send. GCM does handle presence packets and therefore the default value is set to false.
				    .setSendPresence(false)
				    // Factory to use for creating sockets. It must be a subclass of SocketFactory and the default is SocketFactory.getDefault().
				    .setSocketFactory(SSLSocketFactory.getDefault())
				    .build();		
			
			XMPPGCMConnection connection = new XMPPGCMConnection(config);			
			connection.setApiKey(apiKey);
			connection.setProjectNumber(senderId);
			ReconnectionManager.getInstanceFor(connection).enableAutomaticReconnection();
						
			 /* Connect to GCM Cloud Connection Server.
	         * Throws SmackException
	         *  if there were some problems on establishing a connection
	         * IOException
	         * XMPPException
	         */
			connection.connect();
			connection.addConnectionListener(new LoggingConnectionListener(connection));
			
			// Registered before login, so message stanzas that arrive right after authentication
			// are handled; only stanzas that pass CcsStanzaFilter reach this listener.
			connection.addSyncStanzaListener(
					new CcsStanzaListener(
							connection, 
							mqCampResProducer,
							mqAutoResProducer,
							pushInfoServiceImpl,
							pushResultSeviceImpl,
							upstreamUseFlag), 
					new CcsStanzaFilter());
			connection.login(senderId+"@gcm.googleapis.com", apiKey);
					
			
			connList.add(connection);
		}
		
		// Replaces any earlier pool for this key and starts the rotation again at slot 0.
		connectionStorage.put(apiKey, connList);			
		storageIdxMap.put(apiKey, 0);		
	}
	
	
	public void setSelectAdroidAppInfo(String selectAdroidAppInfo) {
		this.selectAdroidAppInfo = selectAdroidAppInfo;
	}	
}
