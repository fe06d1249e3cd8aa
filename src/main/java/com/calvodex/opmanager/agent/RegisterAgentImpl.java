/*
 * Handles agent registration requests on the server side. checkAgentUpgrade compares the agent's
 * reported version with the central version read at construction, and doRegister decides whether a
 * request is a fresh install, a reinstall, an upgrade follow-up or a cloned virtual machine. Fresh
 * and clone registrations go through registerHandler, which uses addAgentObject to write the
 * AgentObject and AgentVsMOMappings rows and then addAgentDevice to queue the agent's properties
 * for discovery. Known agents go through updateAgentProps and updateAgentObject instead, which
 * refresh the stored row, derive a status event and hand rediscovery work to
 * AgentDiscoveryHandler's shared queue. Session ids and zip passwords live in
 * AgentConstants.agentKeyVsSessionId and the AgentZipPassword cache, keyed by the final agent key,
 * and go back to the agent in encrypted form.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.CustomFieldsDBUtil;
import com.adventnet.me.opmanager.server.util.CustomGraphInfoParser;
import com.adventnet.me.opmanager.server.util.DataCollectionForDevice;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.Node;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentSecurityUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

/**
 * Singleton whose only state of its own is the central version; every other piece of shared state
 * it touches is a static field of another agent class.
 */
public class RegisterAgentImpl {
	
	/**
	 * Central agent version, filled once by the constructor. checkAgentUpgrade, doRegister and
	 * checkAgentVersion all compare against it, and it stays empty until getInstance has run once.
	 */
	private static String winCentralversion="";
	private static RegisterAgentImpl registerAgentImpl = null;
	/**
	 * Lazily creates the single instance; synchronized so two concurrent first calls cannot build
	 * two instances.
	 */
	public static synchronized RegisterAgentImpl getInstance() {
		if(registerAgentImpl == null) {
			registerAgentImpl = new RegisterAgentImpl();
		}
		return registerAgentImpl;
	}
	
	private RegisterAgentImpl() {
		winCentralversion=AgentUpgradeHandler.getInstance().getWinCentralVersion();
	}
	
	/**
	 * Checking compataible agent version
	 */
	public int checkAgentUpgrade(Properties agentProps){
		// A request without monagentKey, or with the placeholder OPMAGENT, is a fresh install, so
		// the agent is identified by agentUniqueID instead; doRegister uses the same rule.
		String agentKeyFromReq = agentProps.getProperty("monagentKey", "OPMAGENT");
		String agentVersion = agentProps.getProperty("agentVersion", "");
        String agentKey = "OPMAGENT".equals(agentKeyFromReq) ? agentProps.getProperty("agentUniqueID") : agentKeyFromReq;
        
		int toRet;
		if(winCentralversion.equalsIgnoreCase(agentVersion)){
			toRet = 2; // Agent can be registered
		}else if(!winCentralversion.equalsIgnoreCase(agentVersion) && AgentUtil.isAgentDeviceInCache(agentKey)){
				AgentLogger.printLog(3, "RegisterAgent:: Version MisMatch Found, Triggering Upgrade for AgentKey: " + agentKey + " agentVersion: " + agentVersion);
			toRet =  1; // Agent needs Upgrade
		}else{
			AgentLogger.printLog(3, "New agent installation with version mismatch and hence stopping it :: agentVersion " + agentVersion + " agentKey "+agentKey);
			toRet = 3; // Agent Cannot be Registered
		}
		
		return toRet;
	}
	
	/**
	 * Registers the agent and returns the details to be sent back to it.
	 */
	public Properties doRegister(Properties agentProps){
		// agentDetails always carries the requested key, so even the error path and the early
		// returns send something back to the agent.
		String agentKeyFromReq = agentProps.getProperty("monagentKey", "OPMAGENT");
        Properties agentDetails = new Properties();
        agentDetails.put("agentKey", agentKeyFromReq);
        
		try{
			String agentVersion = agentProps.getProperty("agentVersion", "");
			String monagentDNS = agentProps.getProperty("monagentDNS", "");
        	String agentIpAddr = agentProps.getProperty("IpAddress", "");
        	int agentVersionInt = Integer.parseInt(agentVersion.replace(".", ""));
			//converting ram and disk sizes before saving in DB
        	if(agentVersionInt >= 91323)
			{
				// For agents at 91323 or later, both sizes are passed through
				// AgentUtil.sizeConvertion in place, mode 0 for RAM and mode 1 for disk, before
				// any later step stores agentProps. Missing values default to 0.
				agentProps.setProperty("ramSize", String.valueOf(AgentUtil.sizeConvertion(Long.parseLong(agentProps.getProperty("ramSize", "0")), 0)));
				agentProps.setProperty("diskSize", String.valueOf(AgentUtil.sizeConvertion(Long.parseLong(agentProps.getProperty("diskSize", "0")), 1)));
			}
			//resolve the ipaddress from the DNS name when the agent sent a default address
			String defaultIP = "0.0.0.0";
			if (agentIpAddr != null && (defaultIP.equals(agentIpAddr) || agentIpAddr.equals(NmsUtil.GetString("webclient.standard.ipaddress")))) {
			    try {
			        agentIpAddr = InetAddress.getByName(monagentDNS).getHostAddress();
			        if (agentIpAddr != null && !InetAddress.getByName(agentIpAddr).isLoopbackAddress()  && !agentIpAddr.equals(NmsUtil.GetString("webclient.standard.ipaddress"))) {
			            agentProps.setProperty("IpAddress", agentIpAddr);
			        }
			    } catch (Exception e) {
			        e.printStackTrace();
			    }
			}
        	
        	boolean isCloneAgent = false;
        	// A fresh registration whose agentUniqueID already has a stored agent marks an agent
        	// that is registering again after an upgrade; here that combination is only logged.
        	boolean isFreshRegistration = "OPMAGENT".equals(agentKeyFromReq);
            String agentKey = isFreshRegistration ? agentProps.getProperty("agentUniqueID") : agentKeyFromReq;
            boolean isExistingAgent = AgentUtil.isAgentDevice(agentKey);
            boolean isUpgradePostRegistration = isFreshRegistration && isExistingAgent;
            String discoverType = agentProps.getProperty("agentDiscoverType");
            // Clone detection runs only for plain registrations that carry no agentDiscoverType,
            // and only when the global detection flag is on. Otherwise control goes straight to
            // the timestamp and key handling that follows this block.
            if (discoverType == null && AgentConstants.isVMClonedAgentDetectionEnabled) {
            	String agentDNS = agentProps.getProperty("monagentDNS");
            	String agentIP = agentProps.getProperty("IpAddress");
            	String agentSerialNo = agentProps.getProperty("serialNo");
            	//Adding few Overrridable flags
            	boolean isvmCloneWithPartitionDetailsUpdateAllowed = AgentConstants.isVMCloneWithPartitionDetailsUpdateAllowed; 
            	AgentLogger.printLog(3, "doRegister :: isFreshRegistration : "+ isFreshRegistration + " isExistingAgent : " + isExistingAgent +" isUpgradePostRegistration : "+isUpgradePostRegistration);
            	
            	// Keys listed in AgentUpgradeHandler.upgradeVec are in the middle of an upgrade,
            	// so they skip the clone checks and take the fresh-registration branch.
            	if (isExistingAgent && !AgentUpgradeHandler.upgradeVec.contains(agentKey)) {
            		//Case 1 - This scenario is a reinstall/re-register/down time scenario
            		int agentType = 1;
            		// TYPE defaults to 1 when nothing is stored; the branch below handles type 1
            		// as the idle agent.
            		Object agentTypeObj = AgentUtil.getAgentProperty(agentKey, "TYPE");
            		if (agentTypeObj != null) {
            			agentType = (Integer)agentTypeObj;
            		}
            		
	            	if(agentType != 1) { //Monitoring Type Agent
	            		//Update the VM Clone Details in separate Log Map which will be used if VM Clone Detected in Edge Scenarios
	            		Map cloneLogDetailsMap = new HashMap();
	            		//Existing Agent found without upgrade check
	        			String devMoName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
	        			AgentLogger.printLog(3, "doRegister :: Existing Agent Case for agentKey : " + agentKey + " agentDNS : " + agentDNS + " devMoName : " + devMoName);
	        			//Idle Agent Scenario :: When Agent exists in DB but no device is associated currently with it.
	        			if(devMoName == null) {
	        				AgentLogger.printLog(3, "doRegister :: Idle Agent Detected for Monitoring Type Agent :: agentKey : " + agentKey + " agentDNS : " +agentDNS + " agentType : " + agentType);
	        				// Each retry path sends REFRESH_DEVICE to the existing agent and
	        				// returns at once with RETRY_REQUIRED=TRUE and no session data, so
	        				// nothing is written for this request.
	        				AgentUtil.sendRequestType(agentKey, "REFRESH_DEVICE");
	    					agentDetails.setProperty("RETRY_REQUIRED", "TRUE");
	        				return agentDetails; //Registration needs retry
	        			} else {
	        				DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(devMoName);
	        				// An agent mapped to a device that is missing from DeviceCacheHandler
	        				// is handled like the idle case above, with a refresh and a retry.
	        				if(deviceCache == null) {
	        					AgentLogger.printLog(3,"doRegister :: Device Cache not found for Device : "+ devMoName + " for agentKey : " + agentKey + " agentDNS : " + agentDNS + ". Hence sending REFRESH_DEVICE request.");
	        					AgentUtil.sendRequestType(agentKey, "REFRESH_DEVICE");
	        					agentDetails.setProperty("RETRY_REQUIRED", "TRUE");
	            				return agentDetails; //Registration needs retry
	        				}
	        				
	        				String devIpInDB = deviceCache.getIpAddress();
	        				String devDNSInDB = deviceCache.getDnsName();
	        				String devCustomSerialNoInDB = CustomFieldsDBUtil.getInstance().getSerialNoCFsForDevice(devMoName);
		        			// The cached serial number is used unless it is null, empty or the
		        			// literal text NULL; in that case the serial number custom field is
		        			// used. Example: a cache value of NULL and a custom field of ABC123
		        			// give ABC123.
		        			String devSerialNoInDB = (deviceCache.getSerialNumber() != null && !"".equals(deviceCache.getSerialNumber()) && !"NULL".equals(deviceCache.getSerialNumber())) ? deviceCache.getSerialNumber() : devCustomSerialNoInDB;
		        			if(devCustomSerialNoInDB != null) {
		        				// cloneLogDetailsMap feeds logVMCloneDetails, which reads
		        				// agentdeviceCache to log the identity of the existing device.
		        				cloneLogDetailsMap.put("devCustomSerialNoInDB", devCustomSerialNoInDB);
		        			}
		        			cloneLogDetailsMap.put("agentdeviceCache", deviceCache);
		        			// The comparison ignores case, and a null stored serial never matches,
		        			// so that case leads to the mismatch branch.
		        			boolean isSerialNoMatched = (devSerialNoInDB != null) && (devSerialNoInDB.equalsIgnoreCase(agentSerialNo));
		        			boolean isAgentAlive = AgentUtil.isAgentAlive(agentKey);
		        			AgentLogger.printLog(3, "doRegister :: isAgentAlive " + isAgentAlive);
		        			
		        			// Decision table for an existing monitoring agent. A serial match with
		        			// the agent alive retries, and a serial match with the agent not alive
		        			// updates in place. A mismatch with the agent alive retries if IP or
		        			// DNS matches and is a clone otherwise. A mismatch with the agent not
		        			// alive updates if both match, is a clone if neither matches, and with
		        			// one match is a clone unless
		        			// isvmCloneWithPartitionDetailsUpdateAllowed is set.
		        			if (isSerialNoMatched) {
		        				//Case 1.1 - Serial No is matching
		        				AgentLogger.printLog(3, "doRegister :: Serial No Matched for agentKey : " + agentKey + " agentDNS : " + agentDNS + " DBSerialNo : " + devSerialNoInDB + " AgentSerialNo : " + agentSerialNo);
		        				if (isAgentAlive) {
		        					AgentLogger.printLog(3, "doRegister :: Proceeding with VM Clone Detection for agentKey : " + agentKey + " agentDNS : " + agentDNS + " Existing Dev - devDNSInDB : " + devDNSInDB + " devIpInDB : " + devIpInDB + " since Agent is alive currently.");
			        				AgentUtil.sendRequestType(agentKey, "REFRESH_DEVICE");
		        					agentDetails.setProperty("RETRY_REQUIRED", "TRUE");
			        				return agentDetails; //Registration needs retry
		        				} else {
		        					AgentLogger.printLog(3, "doRegister :: Proceeding with Existing Update Flow for agentKey : " + agentKey + " agentDNS : " + agentDNS + " since Agent is not alive currently.");
		        				}
		        			} else {
		        				//Case 1.2 - Serial No Mismatched (Either due to VM Clone OR due to Reinstall)
		        				AgentLogger.printLog(3, "[doRegister] - VM Clone Identification :: Serial No Mismatch Detected for agentKey : " + agentKey);
		        				AgentLogger.printLog(3, "[doRegister] - VM Clone Identification :: properties -> DBSerialNo : " + devSerialNoInDB + " AgentSerialNo : " + agentSerialNo + " DBIP : " + devIpInDB + " AgentIP : " + agentIP + " DBDNS : " + devDNSInDB + " AgentDNS : " + agentDNS);
		        				// IP and DNS comparisons also ignore case and treat a null stored
		        				// value as a mismatch. agentIP is read after the DNS resolution
		        				// above, so a resolved address is what gets compared.
		        				boolean isIpMatches = (devIpInDB != null) && (devIpInDB.equalsIgnoreCase(agentIP));
		            			boolean isDNSMatches = (devDNSInDB != null) && (devDNSInDB.equalsIgnoreCase(agentDNS));
		            			if(isAgentAlive) {
		            				//Case 1.3 - Serial No Mismatched + Agent is Alive
		            				if (isIpMatches || isDNSMatches) {
		            					//Case 1.4 - Either of IP/DNS can match
		            					AgentLogger.printLog(3, "doRegister :: Either IP/DNS matched for agentKey : " + agentKey + " agentDNS : " + agentDNS + " DBIP : " + devIpInDB + " AgentIP : " + agentIP + " DBDNS : " + devDNSInDB + " AgentDNS : " + agentDNS);
		            					AgentUtil.sendRequestType(agentKey, "REFRESH_DEVICE");
		    	        				agentDetails.setProperty("RETRY_REQUIRED", "TRUE");
		    	        				return agentDetails; //Registration needs retry
		            				} else {
		            					//Case 1.5 - Serial No Mismatched + Agent is Alive + None of the existing IP/DNS has matched :: VM Clone detected
		           						isCloneAgent = true;
		           						AgentLogger.printLog(3, "doRegister :: VM Clone Detected for agentKey : " + agentKey +" agentDNS : " + agentDNS);
		           					}
		            			} else {
		            				//Case 1.6 - Serial No Mismatched + Agent is NOT Alive
		            				AgentLogger.printLog(3, "doRegister :: Proceeding with Registration for agentKey : " + agentKey + " agentDNS : " + agentDNS + " since Agent is not alive currently.");
		        					if (isIpMatches && isDNSMatches) {
				        				//Case 1.7 - Serial No Mismatched + Agent is NOT Alive + Both DNS/IP matches
				        				AgentLogger.printLog(3, "doRegister :: Both IP/DNS matched for agentKey : " + agentKey + " agentDNS : " + agentDNS + " DBIP : " + devIpInDB + " AgentIP : " + agentIP + " DBDNS : " + devDNSInDB + " AgentDNS : " + agentDNS);
		        					} else if (!isIpMatches && !isDNSMatches) {
		        						//Case 1.8 - Serial No Mismatched + Agent is NOT Alive + None of IP/DNS matches
		        						isCloneAgent = true;
		        						AgentLogger.printLog(3, "[doRegister] - VM Clone Identification :: VM Clone Detected for agentKey : " + agentKey +" agentDNS : " + agentDNS + " since all 3 parameters SerialNo/IP/DNS mismatched.");
		        					} else {
		        						//Case 1.9 - Serial No Mismatched + Agent is NOT Alive + Either IP/DNS matched
		        						AgentLogger.printLog(3, "doRegister :: Either IP/DNS matched for agentKey : " + agentKey + " agentDNS : " + agentDNS + " DBIP : " + devIpInDB + " AgentIP : " + agentIP + " DBDNS : " + devDNSInDB + " AgentDNS : " + agentDNS);
		        						// This ambiguous case is logged whichever way the flag
		        						// decides. When the flag is off it is logged here and
		        						// again just before the clone registers.
		        						logVMCloneDetails(agentProps, cloneLogDetailsMap);
		        						//Overridable Operation - Considering this as Clone as Default
		        						if (isvmCloneWithPartitionDetailsUpdateAllowed) {
		        							AgentLogger.printLog(3, "[doRegister] - VM Clone Identification :: Proceeding with Same Device Update since isvmCloneWithPartitionDetailsUpdateAllowed is enabled for agentKey : " + agentKey + " agentDNS : " + agentDNS);
		        						} else  {
		        							isCloneAgent = true;
		        							AgentLogger.printLog(3, "[doRegister] - VM Clone Identification :: VM Clone Detected for agentKey : " + agentKey +" agentDNS : " + agentDNS + " since isvmCloneWithPartitionDetailsUpdateAllowed is disabled.");
		        						}
		        					}
		        				}
		        			}
		        			
		        			if (isCloneAgent) {
		        				// The lookup is given the clone's serial number, DNS, host name
		        				// and IP. Every device it returns gets its own REFRESH_DEVICE
		        				// request.
		        				List agentDevWithSameInventoryDetails = AgentDetailsUtil.getMoNameForInventoryMatch(agentSerialNo, agentDNS, agentProps.getProperty("monagentID"), agentIP);
		        				if(!agentDevWithSameInventoryDetails.isEmpty()) {
		        					AgentLogger.printLog(3, "[doRegister] - VM Clone Identification :: Clone VM Inventory Details matched with other existing devices for agentKey : " + agentKey + " agentDNS : " + agentDNS + " DeviceList : " + agentDevWithSameInventoryDetails);
		        					Iterator devIt = agentDevWithSameInventoryDetails.iterator();
		        					while (devIt.hasNext()) {
		        						AgentUtil.sendRequestTypeForMoName((String)devIt.next(), "REFRESH_DEVICE");
		        					}
		        					//Overridable Operation - Allow Update of new Same Device if Already Used for other Device
		        					if(isvmCloneWithPartitionDetailsUpdateAllowed) {
		        						agentDetails.setProperty("RETRY_REQUIRED", "TRUE");
		        						AgentLogger.printLog(3, "[doRegister] - VM Clone Identification :: Registration retry initiated for agentKey : " + agentKey +" agentDNS : " + agentDNS + " since other existing devices with same inventory details found. isvmCloneWithPartitionDetailsUpdateAllowed is enabled.");
		        						return agentDetails; //Registration needs retry
		        					}
		        				}
		        				// NewAgentID=YES makes addAgentObject let the database assign a
		        				// fresh AGENTKEY. registerHandler with true carries over the old
		        				// key's session id and zip password.
		        				agentProps.setProperty("NewAgentID", "YES");
		        				logVMCloneDetails(agentProps, cloneLogDetailsMap);
		        				registerHandler(agentProps, agentDetails, isCloneAgent);
				        		return agentDetails;
		        			}
	        			}
	            	} else { //Idle Type Agent
	            		// For the idle type, the host name is the only identity check: the stored
	            		// HOSTNAME is compared with monagentID, ignoring case, and a missing
	            		// stored value counts as a mismatch.
	            		String agentHost = agentProps.getProperty("monagentID");
	            		AgentLogger.printLog(1, "doRegister :: Clone Identification - Idle Agent Request for agentKey : " + agentKey + " agentDNS : " +agentDNS + " agentHost : " + agentHost);
		            	boolean isHostMatches = false;
		            	boolean isAgentAlive = AgentUtil.isAgentAlive(agentKey);
		            	Object agentHostObj = AgentUtil.getAgentProperty(agentKey, "HOSTNAME");
		            	if (agentHostObj != null) {
		            		isHostMatches = agentHostObj.toString().equalsIgnoreCase(agentHost);
		            	}
		            	//VM Clone Detection Conditions for Idle Agent
		            	if (!isAgentAlive && isHostMatches) {
		            		//Reinstall/Uninstalation of Idle Agent
		            		AgentLogger.printLog(1, "doRegister :: Install/Reinstall case for agentKey : " + agentKey);
			        	} else {
			        		// An alive agent or a different host name is treated as a clone. Only
			        		// a silent agent with the same host name counts as a reinstall and
			        		// falls through to the normal path.
			        		isCloneAgent = true;
			        		AgentLogger.printLog(3, "doRegister :: VM Clone Detected for agentKey as Agent is alive or HostName didn't match : "+agentKey + " agentHost : " + agentHost);
			        	}
		            	
		            	if(isCloneAgent){
	        				// An idle agent has no device cache, so only the stored host name goes
	        				// into the log map, and logVMCloneDetails records HostName instead of
	        				// device details.
	        				Map mp = new HashMap();
	        				mp.put("agentHostInDB", agentHostObj);
		            		logVMCloneDetails(agentProps, mp);
				        	agentProps.setProperty("NewAgentID", "YES");
				        	registerHandler(agentProps, agentDetails, isCloneAgent);
				        	return agentDetails;
		            	}
	            	}
            	} else {
            		//Case 2 - This is a fresh Registration Scenario or Fresh Upgrade Scenario
            		AgentLogger.printLog(1, "doRegister :: Fresh Registration Case [New AgentID] for agentKey : " + agentKey + " agentDNS : " +agentDNS);
            	}
            } 
            // Stamps the registration time for this key in AgentAvailabilityHandler's shared map.
            // Every request that gets past clone detection does this, including the early returns
            // just below.
            AgentAvailabilityHandler.agentVsTimeMap.put(agentKey, String.valueOf(System.currentTimeMillis()));
            // A real key in the request means the agent is already registered and is reporting
            // after an upgrade. Only its stored data is refreshed, and agentDetails holds nothing
            // but agentKey.
            if (!agentKeyFromReq.equals("OPMAGENT")) {
            	//Case 3 - Agent update post Upgrade Complete Msg Handling
                updateAgentProps(agentKeyFromReq, agentProps);
                return agentDetails;
            } else if (!winCentralversion.equalsIgnoreCase(agentVersion)) {
                return agentDetails;
            }
            // The placeholder key was sent, but agentUniqueID is already stored. The agent gets
            // its existing zip password and session id back instead of new ones.
            if (isExistingAgent) {
                //Case 4 - This is a agent reupgrade or update post any device/property changes at agent end
                Object zipPassword =  ITOMCacheUtil.getInstance().get("AgentZipPassword", agentKey);
                // Without a cached zip password the reply simply lacks zipPassword, and the update
                // still proceeds.
                if (zipPassword == null || zipPassword.equals("")) {
                    AgentLogger.printLog(1, "DoRegister :: Unable to get the zip password for the agent " + monagentDNS + " agentKey : " + agentKey + " from cache");
                } else {
                    agentDetails.setProperty("zipPassword", AgentUtil.getInstance().AESDoubleEncryption(zipPassword.toString()));
                }
                // monagentKey is set to the real key because updateAgentObject looks up the
                // AgentObject row by monagentKey.
                agentProps.setProperty("monagentKey", agentKey);

                updateAgentProps(agentKey, agentProps);
                // The upgrade entry is removed only after the stored row has been refreshed, and
                // the download request follows.
                AgentUpgradeHandler.getInstance().removeUpgradeEntry(agentKey);
                AgentUtil.sendDownLoadRequestForAgentKey(agentKey);
                agentDetails.put("agentKey", agentKey);
                agentDetails.put("sessionID", AgentDetailsUtil.getAgentSessionId(agentKey));
                if(AgentConstants.isAgentAccessProtectionEnabled) {
                	agentDetails.put("AGENT_UID", AgentSecurityUtil.getAgentUID());
                }
                Properties auditProps = new Properties();
                auditProps.put("OPERATIONID", String.valueOf(OpManagerServerUtil.auditOperations.get("webclient.audit.agent.upgrade")));
                auditProps.put("TIME", ""+System.currentTimeMillis());
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.agent.upgrade.success"), new Object[] {agentProps.getProperty("monagentDNS")}));
                auditProps.put("MOID", "-1");
                auditProps.put("USERNAME", "System");
                // CLIENTADDRESS is taken out of agentProps as it is copied into the audit entry,
                // so it does not stay in the properties.
                auditProps.put("CLIENTADDRESS", agentProps.remove("CLIENTADDRESS"));
                auditProps.put("LEVEL", 3);
                AuditUtil.getInstance().auditEntry(auditProps);
                return agentDetails;
            } else {
                // For a new key, any older agent registered under the same DNS name is deleted
                // first and reinstall=true is set. addAgentDevice uses that flag to choose the
                // reinstall audit message.
                String reInstallAgentKey = AgentDetailsUtil.getAgentKeyForDnsName(monagentDNS);
                if (reInstallAgentKey != null) {
                    AgentDetailsUtil.deleteAgentDetails(reInstallAgentKey);
                    agentProps.setProperty("reinstall","true");
                }
                registerHandler(agentProps, agentDetails, false);
                return agentDetails;
            }
		
		}catch(Exception rex){
			// Any exception in the flow, including version parsing, is only logged. The caller
			// still gets agentDetails, which may hold only agentKey or a partial set of values.
			AgentLogger.printErr(1, "DoRegister :: Error Occured on registering Agent Using Network Discovery., " + "AgentKey : " + agentKeyFromReq, rex);
		}
		
		return agentDetails;
	}

	/**
	 * Issues credentials and creates the agent record. Clones reuse the session id and zip
	 * password stored under the old key, while other registrations get two freshly generated keys.
	 * The results are copied into agentConfig only when addAgentDevice succeeds.
	 */
	private void registerHandler(Properties agentProps, Properties agentConfig, boolean isCloneAgent) {
	    try {
	    	String agentKey = agentProps.getProperty("monagentKey"); 
			// Fresh agents send OPMAGENT or no key at all, so the key falls back to agentUniqueID.
			if(agentKey == null || agentKey.equals("OPMAGENT")) {
				agentKey = agentProps.getProperty("agentUniqueID");
			}
			String sessionId = isCloneAgent ? AgentConstants.agentKeyVsSessionId.get(agentKey) : AgentUtil.generateAgentAuthkey();
            // Both secrets are put into agentProps before the insert because addAgentObject stores
            // them in AGENTSESSIONID and AGENTPASSWORD.
            agentProps.setProperty("agentSessionID", sessionId);
            String zipPassword = isCloneAgent ? (String)ITOMCacheUtil.getInstance().get("AgentZipPassword", agentKey) : AgentUtil.generateAgentAuthkey();
            agentProps.setProperty("zipPassword", zipPassword);
            if (addAgentDevice(agentProps)) {
                checkLicenseExpiry();
                // addAgentDevice may have replaced agentUniqueID with a database-assigned key, so
                // the caches and the reply use the value read after the call.
                String agentKeyFinal = agentProps.getProperty("agentUniqueID");
                ITOMCacheUtil.getInstance().put("AgentZipPassword", agentKeyFinal, zipPassword);
                AgentConstants.agentKeyVsSessionId.put(agentKeyFinal, sessionId);
                // The zip password is cached in plain form but returned double-encrypted; the
                // session id is returned as is.
                agentConfig.put("zipPassword", AgentUtil.getInstance().AESDoubleEncryption(zipPassword));
                agentConfig.put("sessionID", sessionId);
                agentConfig.put("agentKey", agentKeyFinal);
                if(AgentConstants.isAgentAccessProtectionEnabled) {
                	agentConfig.put("AGENT_UID", AgentSecurityUtil.getAgentUID());
                }
            }
        }
        catch (Exception ex) {
	        // keep the session id and zip password out of the log
	        Properties logProps = (Properties)agentProps.clone();
	        logProps.remove("agentSessionID");
	        logProps.remove("zipPassword");
	        AgentLogger.printErr(1, "[DoRegister-registerHandler] :: Error Occured on registering Agent Using Network Discovery. Agentprops : " + logProps, ex);
	    }
	}
	
	/**
	 * Refreshes a known agent. Only monitoring-type agents with a managed mapped device get
	 * inventory or discovery work, but every agent ends with updateAgentObject.
	 */
	public void updateAgentProps(String agentKey, Properties agentProps) {
		Object agentTypeObj = AgentUtil.getAgentProperty(agentKey, "TYPE");
		if (agentTypeObj != null && (Integer)agentTypeObj == AgentDiscoveryHandler.MONITORING_AGENT_TYPE) {
			String devMoName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
			if(devMoName != null && AgentUtil.isManagedDevice(devMoName)) {
				String discoverType = agentProps.getProperty("agentDiscoverType");
				if(discoverType != null) {
					try {
						// A rediscovery with an id clears that one request. Any other discovery
						// type clears all pending requests of that type for the key. On MSP
						// probes, agentUniqueID is replaced by monagentKey before the properties
						// are queued.
						if(agentProps.getProperty("reDiscoverId") != null && discoverType.equals("REDISCOVER_DEVICE")) {
							AgentRequestHandler.getInstance().setAndDeleteAgentRequest(agentProps.getProperty("reDiscoverId"), "REDISCOVER_DEVICE");
							if (NmsUtil.isMSPProbe) {
			                    agentProps.put("agentUniqueID", agentProps.getProperty("monagentKey"));
			                }
						} else {
							AgentRequestHandler.getInstance().deleteAgentRequestsForReqType(new String[]{discoverType}, agentKey);
						}
						// existDevName tells the discovery consumer which device to update. A copy
						// of agentProps is queued so that later changes here leave it untouched.
						// The flag is set before waiters on waitForDevices are woken, and the
						// notify has to run while holding that monitor.
						agentProps.setProperty("existDevName", devMoName);
						AgentLogger.printLog(3, "RegisterAgent: Going to Trigger NetworkDiscovery for Action:: "+ discoverType +" for Device::"+devMoName+" AgentKey::"+agentKey);
						AgentDiscoveryHandler.collectedDevice.offer((Properties)agentProps.clone());
						AgentDiscoveryHandler.deviceAvailableToDiscover = true;
						synchronized(AgentDiscoveryHandler.waitForDevices) {
							AgentDiscoveryHandler.waitForDevices.notifyAll();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// With no discovery type, the inventory is updated directly. The download
					// request is skipped only when ITOMLinuxAgent parses as true, so a missing
					// value still sends it.
					APIUtil.getInstance().UpdateDevInventProps(devMoName, agentProps);
					if(!Boolean.parseBoolean(agentProps.getProperty("ITOMLinuxAgent"))) {
						AgentUtil.sendDownLoadRequestForAgentKey(agentKey);
					}
				}
			} else {
				AgentLogger.printLog(4,"[updateAgentProps:-] Unbale to get agent Mapped Device / Agent Device is in unManaged state: devMoName:"+devMoName+" Agentkey:" + agentKey);
			}
		}
		updateAgentObject(agentProps);
	}
	
	/**
	 * This method only ever sets isLicenseLimitExceeds and never clears it, and a
	 * currentLicenseCount of -1 skips the check. Example: 51 agents against a count of 50 sets the
	 * flag. A non-numeric count is printed and ignored.
	 */
	public void checkLicenseExpiry(){
		try{
			if(!AgentUtil.isLicenseLimitExceeds){
				int currentCount = Integer.parseInt(AgentUtil.getAgentsCount());
				if( AgentUtil.currentLicenseCount != -1 && (currentCount > AgentUtil.currentLicenseCount)){
					AgentUtil.isLicenseLimitExceeds = true;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Returns true as soon as the AgentObject row exists, even when discovery is skipped or a
	 * later step throws.
	 */
	public boolean addAgentDevice( Properties agentProp ) {
		
		boolean toRet = false;
		String agentDNSName = agentProp.getProperty("monagentDNS");
		String agentKey = agentProp.getProperty("agentUniqueID");
		try{
			if(addAgentObject(agentProp)) {
				toRet = true;
				// Read again because addAgentObject may have replaced agentUniqueID with the
				// generated key.
				agentKey = agentProp.getProperty("agentUniqueID");
				Properties auditProps = new Properties();
				auditProps.put("TIME", ""+System.currentTimeMillis());
				auditProps.put("OPERATIONID", String.valueOf(OpManagerServerUtil.auditOperations.get("webclient.audit.agent.deploy")));
				auditProps.put("USERNAME", "System");
				auditProps.put("CLIENTADDRESS", NmsUtil.localHostName);
				auditProps.put("LEVEL", 3);
				
				// A clone that arrives here while detection is disabled keeps its new agent row
				// but gets no device discovery, only an install audit entry.
				if ("YES".equals(agentProp.getProperty("NewAgentID")) && !AgentConstants.isVMClonedAgentDetectionEnabled) {
					AgentLogger.printErr(1, "performCloneVMDiscovery :: Clone VM Detected but Discovery Flag has been disabled, hence skipping Device Addition for newAgentKey : " + agentKey + " agentDNSName : " +agentDNSName );
					auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.agent.install.success"), new Object[] {agentDNSName}));
					AuditUtil.getInstance().auditEntry(auditProps);
					return toRet;
				}
				
				// Discovery proceeds only when canProceedDiscover holds the string true. The same
				// map may also carry existDevName, reinstall or oldDNSName.
				Map allowAgentDiscovery = AgentDetailsUtil.allowAgentDevDiscovery(agentDNSName, agentProp.getProperty("IpAddress"), agentProp.getProperty("monagentID",""), agentProp.getProperty("ipAddressList", ""), agentProp.getProperty("serialNo",""));
				if(allowAgentDiscovery != null && allowAgentDiscovery.containsKey("canProceedDiscover") && allowAgentDiscovery.get("canProceedDiscover").equals("true")){
					// When discovery starts, two audit entries are written from the same
					// auditProps: discovery started here, then install or reinstall further down.
					auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.audit.agent.discovery.started"), new Object[] {agentDNSName}));
					AuditUtil.getInstance().auditEntry(auditProps);
					AgentLogger.printLog(3, "RegisterAgent : Going to Trigger NetworkDiscovery for Action:: addAgentDevice for Device::"+agentDNSName +" AgentKey::"+agentKey);
					if(allowAgentDiscovery.containsKey("existDevName")){
						agentProp.setProperty("existDevName", (String) allowAgentDiscovery.get("existDevName"));
					}
					AgentDiscoveryHandler.collectedDevice.offer((Properties)agentProp.clone());
					AgentDiscoveryHandler.deviceAvailableToDiscover = true;
					synchronized(AgentDiscoveryHandler.waitForDevices) {
						AgentDiscoveryHandler.waitForDevices.notifyAll();
					}
					
					// reinstall is copied into agentProp only after the copy was queued, so the
					// queued copy does not carry it; here it only picks the audit message.
					if (allowAgentDiscovery.containsKey("reinstall") && (allowAgentDiscovery.get("reinstall").equals("true"))){
						agentProp.setProperty("reinstall", "true");
					}
				} else{
					
					if(allowAgentDiscovery.containsKey("oldDNSName")){
						AgentLogger.printLog(3, "RegisterAgent : Device with same IP Address already exists as device "+allowAgentDiscovery.get("oldDNSName").toString()+" - Skipped NetworkDiscovery for Device::"+agentDNSName +" AgentKey::"+agentKey);
					}else{
						AgentLogger.printLog(3, "RegisterAgent : Device Already Exists as an Agentless Device - Skipped NetworkDiscovery for Device::"+agentDNSName +" AgentKey::"+agentKey);
					}
				}
				
				if(agentProp.containsKey("reinstall") && (agentProp.getProperty("reinstall").equals("true"))){
					auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.audit.agent.reinstall.success"), new Object[] {agentDNSName}));
				}else{
					auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.audit.agent.install.success"), new Object[] {agentDNSName}));
				}
				AuditUtil.getInstance().auditEntry(auditProps);
			} else {
				AgentLogger.printLog(1, "RegisterAgent : AddAgentObject failed for device "+agentDNSName);
			}
		}catch(Exception addErr){
			AgentLogger.printErr(1, "RegisterAgent : Error occured on Processing addAgentDevice for Device::"+agentDNSName +" AgentKey::"+agentKey, addErr);
		}
		return toRet;
	}
	
	/**
	 * Inserts the agent row and its device mapping in one DataObject. On any exception it returns
	 * false and leaves agentUniqueID unchanged.
	 */
	public boolean addAgentObject(Properties prop)
    {
		boolean added = false;
		String customerName = "DefaultCustomer";
		long probeID = -1L;
		// MSP probes store the first customer id and the probe id; otherwise the values are
		// DefaultCustomer and -1.
		if(NmsUtil.isMSPProbe) {
			customerName=OpmeeHandler.getInstance().getAllCustomerIDs().get(0);
			probeID = NOCServerCommAPI.getInstance().getProbeID();
		}
		try
		{
			// Clones and every MSP probe need a new key. In that case AGENTKEY is left unset for
			// the persistence layer to assign; otherwise agentUniqueID must parse as a long or the
			// insert is abandoned.
			boolean newAgentIdRequired = "YES".equals(prop.getProperty("NewAgentID")) || NmsUtil.isMSPProbe;
			String agentUniqueId = prop.getProperty("agentUniqueID");
			DataObject dobj = DataAccess.constructDataObject();
			Row row = new Row("AgentObject");
			row.set("HOSTNAME", prop.getProperty("monagentID"));
			row.set("FULLNAME", prop.getProperty("monagentDNS"));
			if( ! newAgentIdRequired) {
				row.set("AGENTKEY", new Long(agentUniqueId));
			}
			row.set("OS", prop.getProperty("osName"));
			row.set("CUSTOMERNAME", customerName);
			row.set("LASTUPDATEDTIME", System.currentTimeMillis());
			// timeDiff must be a numeric string; a missing or non-numeric value throws and nothing
			// is added.
			row.set("TIMEDIFF", new Long(prop.getProperty("timeDiff")));
			row.set("STATUS", AgentStatusHandler.AGENT_ACTIVE);
			if(prop.getProperty("isMasterAgent") != null && prop.getProperty("isMasterAgent").equals("YES")){
				row.set("ISMASTERAGENT",true);
			} else{
				row.set("ISMASTERAGENT",false);
			}
			if (prop.containsKey("MACAddress")){
				row.set("MAC_ADDRESS",prop.getProperty("MACAddress"));
			}
			row.set("AGENT_VERSION",prop.getProperty("agentVersion") );
			row.set("AGENTUNIQUEID",agentUniqueId);
			row.set("AGENTSESSIONID",prop.getProperty("agentSessionID"));
			row.set("AGENTPASSWORD",prop.getProperty("zipPassword"));
			// New agents are always stored with TYPE 1 and the active status.
			row.set("TYPE", 1);
			row.set("PROBEID",probeID);
			dobj.addRow(row);
			// When AGENTKEY was left unset, this is a UniqueValueHolder. The mapping row gets the
			// same holder, and its value is read only after DataAccess.add.
			Object agentUniqueIdObj = row.get("AGENTKEY");
			//Map the agent to an already existing matching device
			Long detectedMOID = fetchMOIDForAgent(prop.getProperty("monagentDNS"),prop.getProperty("IpAddress"),prop.getProperty("ipAddressList"),prop.getProperty("serialNo"));
			Row moMappingRow = new Row("AgentVsMOMappings");
			if( newAgentIdRequired ) {
				moMappingRow.set("AGENTID", agentUniqueIdObj);
			} else {
				moMappingRow.set("AGENTID", ((Long)agentUniqueIdObj).longValue());
			}
			moMappingRow.set("DEFAULTMAPPINGID", detectedMOID);
			dobj.addRow(moMappingRow);
			DataAccess.add(dobj);
			added = true;
			if( newAgentIdRequired ) {
				// The generated key replaces agentUniqueID, so registerHandler and addAgentDevice
				// use the real key afterwards. On MSP probes the inserted rows are also forwarded.
				prop.setProperty("agentUniqueID", ((UniqueValueHolder)agentUniqueIdObj).getValue().toString());
				if (NmsUtil.isMSPProbe)
			      ITOMEEDataTransfer.getInstance().sendData(dobj, 385, 0, 1);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return added;
    }
	
    /**
     * Finds the row by monagentKey, rewrites its identity fields and derives a status event from
     * the stored status and the agent's uptime. It then adds a master agent record if one is
     * needed. Returns false when no row matches or on any exception.
     */
    public boolean updateAgentObject(Properties prop)
    {
        boolean updated = false;
        try
        {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentObject"));
            sqi.addSelectColumn(new Column("AgentObject", "*"));
            Criteria keyCrit = new Criteria(new Column("AgentObject", "AGENTKEY"), prop.getProperty("monagentKey"), 0);
            sqi.setCriteria(keyCrit);
            DataObject dobj = DataAccess.get(sqi);
            Row row = dobj.getRow("AgentObject");
            if(row != null) {
            	// The previous status is read before the row changes because the status event
            	// below depends on it.
            	int prevAgentObjectState = row.getInt("STATUS");
            	String agentSessionId= row.getString("AGENTSESSIONID");
	    		row.set("HOSTNAME", prop.getProperty("monagentID"));
	    		row.set("FULLNAME", prop.getProperty("monagentDNS"));
	            // OS, TIMEDIFF, AGENT_VERSION and MAC_ADDRESS keep their stored values when the
	            // request omits them. HOSTNAME, FULLNAME, ISMASTERAGENT and AGENTUNIQUEID are
	            // always overwritten.
	            if (prop.containsKey("osName")) {
	                row.set("OS", prop.getProperty("osName"));
	            }
	            if (prop.containsKey("timeDiff")) {
	                row.set("TIMEDIFF", Long.parseLong(prop.getProperty("timeDiff")));
	            }
	    		row.set("LASTUPDATEDTIME", Long.valueOf(System.currentTimeMillis()));
				if(prop.getProperty("isMasterAgent") != null && prop.getProperty("isMasterAgent").equals("YES")){
					row.set("ISMASTERAGENT",true);
				} else{
					row.set("ISMASTERAGENT",false);
				}
				if (prop.containsKey("agentVersion")) {
	                row.set("AGENT_VERSION", prop.getProperty("agentVersion"));
				}
				row.set("AGENTUNIQUEID", prop.getProperty("agentUniqueID"));
				// A session id is created only when the row has none, and it goes into the session
				// map under the same key so the map matches the stored value.
				if (agentSessionId==null || "".equals(agentSessionId)){
					String newSessionId = AgentUtil.generateAgentAuthkey();
					AgentConstants.agentKeyVsSessionId.put(prop.getProperty("monagentKey"), newSessionId);
					row.set("AGENTSESSIONID",newSessionId);
				}
				if (prop.containsKey("MACAddress")) {
					row.set("MAC_ADDRESS", prop.getProperty("MACAddress"));
				}
				dobj.updateRow(row);
				// The copy is taken before DataAccess.update so that MSP probes forward the
				// updated rows.
				DataObject updateClone = (DataObject)dobj.clone();
				DataAccess.update(dobj);
				if(NmsUtil.isMSPProbe) {
					ITOMEEDataTransfer.getInstance().sendData(updateClone, 385, 1, 2);
				}
				
				String currentStatus = "AGENT_COMMUNICATED";
				// an agent up time of 3 mins or less is treated as a machine reboot
				Long agentUpTimeSec = (Long)prop.get("uttSec");
				// An uptime of 180 seconds or less always sends a reboot event:
				// DEVICE_REBOOTED_ALERT if the previous status was not active, and DEVICE_REBOOTED
				// if it was. Example: uttSec 120 with an active previous status gives
				// DEVICE_REBOOTED.
				if(agentUpTimeSec != null && agentUpTimeSec <= 180L) {
					if(prevAgentObjectState != AgentStatusHandler.AGENT_ACTIVE) {
						currentStatus = "DEVICE_REBOOTED_ALERT";
					} else {
						currentStatus = "DEVICE_REBOOTED";
					}
					AgentStatusHandler.updateAgentStatus(prop.getProperty("monagentKey"), currentStatus);
				} else {
					// Otherwise the previous status picks the event: 1 gives REINSTALLED, 2 gives
					// DEVICE_UP, 3 or 6 give AGENT_UP, and 4 or anything else gives
					// AGENT_COMMUNICATED. The event is sent only when the previous status was not
					// active.
					if(prevAgentObjectState == 1) {
						currentStatus = "REINSTALLED";
					} else if(prevAgentObjectState == 2) {
						currentStatus = "DEVICE_UP";
					} else if(prevAgentObjectState == 3 || prevAgentObjectState == 6) {
						currentStatus = "AGENT_UP";
					} else if(prevAgentObjectState == 4) {
						currentStatus = "AGENT_COMMUNICATED";
					}
					if(prevAgentObjectState != AgentStatusHandler.AGENT_ACTIVE) {
						AgentStatusHandler.updateAgentStatus(prop.getProperty("monagentKey"), currentStatus);
					}
				}
	            String isMasterAgent = prop.getProperty("isMasterAgent", "NO");
	            // A master agent gets a MasterAgentDetails row with remarks -- only if none exists
	            // for its key. If that insert fails, the method returns false even though the
	            // agent row is already saved.
	            if (isMasterAgent.equals("YES")) {
	    			SelectQueryImpl sqi1 = new SelectQueryImpl(new Table("MasterAgentDetails"));
	    			sqi1.addSelectColumn(new Column("MasterAgentDetails", "*"));
	    			Criteria keyCrit1 = new Criteria(new Column("MasterAgentDetails", "AGENTKEY"), prop.getProperty("monagentKey"), 0);
	    			sqi1.setCriteria(keyCrit1);
	    			DataObject dobj1 = DataAccess.get(sqi1);
	    			if (dobj1.size("MasterAgentDetails") < 1) {
	    				if (!addMasterAgentObject(prop.getProperty("monagentKey"), "--")) {
	    				    return false;
	    				}
	    			}
	    		}
				updated = true;
            }  else {
            	AgentLogger.printLog(3, "RegisterAgentImpl::Unable to update the agent object because there is no row matched for the criteria  "+keyCrit+" and properties of request are "+ prop);
            	updated = false;
            }
    		
    	 } catch (Exception e) {
	            e.printStackTrace();
	            updated = false;
         }
			
		return updated;
    }

	/**
	 * Inserts a single MasterAgentDetails row; any exception is printed and reported as false.
	 */
	public boolean addMasterAgentObject(String masterAgentKey, String remarks) {

		boolean added = false;
		try {
			DataObject dobj = DataAccess.constructDataObject();
			Row row = new Row("MasterAgentDetails");
			row.set("AGENTKEY", masterAgentKey);
			row.set("REMARKS", remarks);
			dobj.addRow(row);
			DataAccess.add(dobj);
			added = true;
		} catch (Exception e) {
			added = false;
			e.printStackTrace();
		}
		return added;
	}
	
	/**
	 * A serial number match replaces the DNS name with that device's name, and the query then
	 * matches by name or by any of the IPs. Returns the first MOID found, or -1 when nothing
	 * matches or the query fails.
	 */
	public long fetchMOIDForAgent(String dnsName, String ipAddress, String ipAddressList,String serialNo) {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Connection conn = null;
		int index = 0;
		String[] ipAddrList = (ipAddressList!=null && !ipAddressList.equals("")) ? ipAddressList.replace(" ", "").split(",") : new String[]{};
		try {
			String devMOName = CustomFieldsDBUtil.getInstance().getMONameUsingSerialNo(serialNo);
			if( devMOName != null) {
				dnsName = devMOName;
			}
			String query = "select MOID from ManagedObject,TopoObject,opmanagerobject where managedobject.name=topoobject.name and topoobject.name=opmanagerobject.name and (topoobject.name = ? or IpAddress in (?";
			// The IN list holds one placeholder for ipAddress plus one per list entry. With the
			// two-entry example the query ends in IpAddress in (?,?,?)), binding dnsName at index
			// 1, ipAddress at index 2 and the list at indexes 3 and 4.
			if(ipAddrList.length>0) {
				for(int i=0;i<ipAddrList.length;i++) {
					query += ",?";
				}
			}
			query +="))";
			conn = NmsUtil.relapi.getConnectionPool().getConnection();
			stmt = conn.prepareStatement(query);
			stmt.setString(++index, dnsName);
			stmt.setString(++index, ipAddress);
			if(ipAddrList.length>0) {
				for(int i=0;i<ipAddrList.length;i++) {
					stmt.setString(++index, ipAddrList[i]);
				}
			}
			
		    rs = stmt.executeQuery();
		    // Returning inside try still runs the finally block, so the result set, statement and
		    // connection are closed on every path.
		    if(rs!=null && rs.next()) {
		    	return rs.getLong(1);
		    }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try{
				if(rs!=null){rs.close();}
				if(stmt!=null){stmt.close();}
				if(conn!=null){conn.close();}
			}catch(Exception e){
				e.printStackTrace();
			}
		}		
		return -1;
	}
	/**
	 * Creates a topology object named monagentDNS plus .agent and starts graph collection for a
	 * fixed monitor list. Returns the new MOID as a string, or null on null input or any failure.
	 */
	public String addDevice(Properties moProps){
		
		Properties resProps = new Properties();
		if (moProps != null) {
			ManagedObject mo = new OpManagerObject();
			try {
				// monagentDNS and osName are removed so that setProperties below does not copy
				// them into the object's properties.
				String fullName = moProps.remove("monagentDNS")+".agent";
				String type = (String)moProps.remove("osName");
								
				mo.setName(fullName);
				mo.setOwnerName(null);
				mo.setStatusPollEnabled(false);
				mo.setClassname("OpManagerObject");
				mo.setType(type);
				moProps.setProperty("tester", "usertest");
				moProps.setProperty("dnsName", fullName);
				moProps.setProperty("uClass", "com.adventnet.me.opmee.test.OpmgrAgentTester");
				((OpManagerObject) mo).setEncoding("ISO-8859-1");
				
				Long moid = null;
					try {
						// The MOID comes from MODBUtil before the object enters topology; if that
						// call fails or yields null, nothing is added and null is returned.
						moid = MODBUtil.getInstance().addMODetails(mo);
					} catch (Exception ex){
						ex.printStackTrace();
						return null;
					}
					
				if (moid == null) {
					return null;
				}else{
					
					String category = moProps.getProperty("category");
					
					mo.setProperties(moProps);
					mo.setMoID(moid.longValue());
					mo.setName(fullName);
										
					if ( moProps.getProperty("webNMS") != null ){
						mo.setWebNMS( moProps.getProperty("webNMS") );
					}
					
					mo.setStatus(5);
					((TopoObject)mo).setIsSNMP(false);
					((TopoObject)mo).setIpAddress(moProps.getProperty("IpAddress"));
					
					// Category Workstation maps to Desktop and Server maps to Server, ignoring
					// case; anything else, including a missing value, becomes Unknown.
					if ( category!=null && category.equalsIgnoreCase("Workstation") ){
						((OpManagerObject)mo).setCategory("Desktop");
					} else if (category !=null && category.equalsIgnoreCase("Server")){
						((OpManagerObject)mo).setCategory("Server");
					} else {
						((OpManagerObject)mo).setCategory("Unknown");
					}
					
					try {
						TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
						topoAPI.addObject(mo);
						//start graph collection for wmi monitors for agent
						try {
							// Graph setup failures are printed but do not stop the MOID being
							// returned once the topology add has succeeded.
							String[] monitors = {
									"BytesReceivedPerSec",
									"BytesTransmittedPerSec",
									"BytesTotalPerSec",
									"FileReadOperationsPerSec",
									"FileWriteOperationsPerSec",
									"FileReadBytesPerSec",
									"FileWriteBytesPerSec",
									"SystemProcessorQueueLength",
									"ContextSwitchesPerSec",
									"PercentPrivilegedTime",
									"PercentProcessorTime",
									"PercentUserTime",
									"PageFaultsPerSec",
									"PageReadsPerSec",
									"PageWritesPerSec",
									"PagesPerSec",
									"FreePhysicalMemory",
									"DiskReadsPerSec",
									"DiskWritesPerSec",
									"CurrentDiskQueueLength",
									"WMI-CPUUtilization",
									"WMI-MemoryUtilization",
									"WMI-DiskUtilization"
							};
		
		   					for(int i=0;i<monitors.length;i++){
								String graphName = monitors[i];
		    					// Each graph definition is cloned so the parser's shared copy is
		    					// not altered, then filled with the node's SNMP port, community
		    					// and version.
		    					Properties graphProp = (Properties)CustomGraphInfoParser.getInstance().getSingleGraphInfo(graphName).clone();
								TopoAPI topo = (TopoAPI)NmsUtil.getAPI("TopoAPI");
								Node nodeMO = (Node)topo.getByName(fullName);
								graphProp.setProperty("port", String.valueOf(nodeMO.getSnmpport()));
		    					graphProp.setProperty("community", nodeMO.getCommunity());
								graphProp.setProperty("snmpVersion", nodeMO.getVersion());
								// TIMEINTERVAL holds seconds and uses integer division, so 300
								// becomes 5 and 90 becomes 1.
								int interval = Integer.parseInt(graphProp.getProperty(GraphConstants.TIMEINTERVAL));
								interval/=60; // Convert seconds to minutes
								graphProp.setProperty(GraphConstants.TIMEINTERVAL, String.valueOf(interval));
		        				DataCollectionForDevice.getInstance().addGraphForDevice(fullName, graphProp);    					
							}
			    		} catch (Exception ex){
			    			ex.printStackTrace();
			    		}
		
						return String.valueOf(moid);
					} catch (NmsStorageException nse) {
						nse.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception xp) {
				xp.printStackTrace();
				resProps.setProperty("result", "Exception while adding Agent Object: "+xp.getMessage());
			}
		} else {
			resProps.setProperty("result", "Unable to add agent device");
		}
		return null;
	}
	
	public boolean checkAgentVersion(String agentVersion){
		boolean status = false;
		try{
			agentVersion = agentVersion.replaceAll("\\.","");
			String centralVersion = winCentralversion.replaceAll("\\.","");
			int oldVersion = Integer.parseInt(agentVersion);
			int newVersion = Integer.parseInt(centralVersion);
			if(oldVersion < newVersion){
				status = true;
			} else{
				status = false;
			}
		} catch( Exception e){
			e.printStackTrace();
			status = false;
		}
		return status;
	}

	public void addAgentVersionInCache(String agentKey, String agentVersion) {
		if(agentVersion != null && !agentVersion.equals("")){
			AgentConstants.agentKeyVsVersion.put(agentKey, agentVersion.replace(".", ""));
		}
	}
	
	/**
	 * Builds the credential part of a re-upgrade reply, with the session id single-encrypted and
	 * the zip password double-encrypted. A missing value is left out rather than sent empty.
	 */
	public Properties getPropsForReupgrade(String agentKey) {
		Properties toRet = new Properties();
		try {
			String sessionID = AgentUtil.getAESEncryptStr(AgentConstants.agentKeyVsSessionId.get(agentKey));
			if(sessionID != null && !"".equals(sessionID)) {
				toRet.setProperty("sessionID", sessionID);
			}
			Object zipPassword =  ITOMCacheUtil.getInstance().get("AgentZipPassword", agentKey);
			if (zipPassword != null && !zipPassword.equals("")) {
				toRet.setProperty("zipPassword", AgentUtil.AESDoubleEncryption(zipPassword.toString()));
			} else {
				AgentLogger.printLog(1, " DoRegister :: Unable to get the zip password for the agentKey : " + agentKey +" from cache");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return toRet;
	}
	
	/**
	 * Appends one line per clone event to MonAgentCloneVMEntries_0.txt under the agent directory,
	 * keeping at most one rotated _1 file. Errors are logged and never passed to the caller.
	 */
	public void logVMCloneDetails(Properties agentProps, Map cloneVMLogInfo) {
		String agentKey = agentProps.getProperty("monagentKey");
		FileOutputStream fileOutputStream = null;
		try {
			File file = new File(PureUtils.rootDir+"agent" + File.separator + "MonAgentCloneVMEntries_0.txt");
			if (!file.exists()) {
				file.createNewFile();
			} else {
				// Above 10485760 bytes (10 MB) the file is renamed to _1, replacing any older _1.
				// The File object still names the _0 path, so the append stream below starts a new
				// _0 file.
				if((file.exists()) && (file.length() > (10*1024*1024))) { //Rotate files after 10MB
					AgentLogger.printLog(1, "performCloneVMDiscovery :: MonAgentCloneVMEntries_0 file size greater than 10 MB, since rotating the file.");
					File fileTemp = new File(PureUtils.rootDir+"agent" + File.separator + "MonAgentCloneVMEntries_1.txt");
					if(fileTemp.exists()) {
						fileTemp.delete();
					}
					file.renameTo(fileTemp);
				} 
			}
			// Device details come from the cache entry when doRegister supplied one; the
			// idle-agent path supplies only agentHostInDB, which is logged as HostName.
			DeviceCache deviceCache = (DeviceCache)cloneVMLogInfo.get("agentdeviceCache");
			Properties deviceProps = new Properties();
			if(deviceCache != null) {
				deviceProps.setProperty("IPAddress", deviceCache.getIpAddress());
				deviceProps.setProperty("DNSName", deviceCache.getDnsName());
				deviceProps.setProperty("DeviceName", deviceCache.getName());
				deviceProps.setProperty("DeviceMOID", "" + deviceCache.getMoID());
				// Objects.toString turns a null serial into an empty string, because
				// Properties.setProperty rejects null values.
				deviceProps.setProperty("serialNumber", Objects.toString(deviceCache.getSerialNumber(), ""));
			} else {
				deviceProps.setProperty("HostName", Objects.toString(cloneVMLogInfo.get("agentHostInDB"), ""));
			}
			Properties agentPropsClone = new Properties();
			agentPropsClone.setProperty("DNSName", agentProps.getProperty("monagentDNS"));
			agentPropsClone.setProperty("IPAddress", agentProps.getProperty("IpAddress"));
			agentPropsClone.setProperty("SerialNumber", agentProps.getProperty("serialNo", ""));
			agentPropsClone.setProperty("ipAddressList", agentProps.getProperty("ipAddressList", ""));
			
			fileOutputStream = new FileOutputStream(file, true);
			// Each entry starts with a timestamp in dd.MM.yyyy HH:mm:ss form and is written as
			// bytes in the platform default charset.
			fileOutputStream.write(("["+new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date())+"]").getBytes());
			fileOutputStream.write((" :: Clone VM found for agentkey : " + agentKey + " :: AgentProps from Cloned agent : " + agentPropsClone + " :: Existing deviceProps : " + deviceProps + "\n").getBytes());
			AgentLogger.printLog(1, "performCloneVMDiscovery :: Clone VM found for agentkey : " + agentKey);
		} catch (Exception e) {
			 AgentLogger.printErr(1, "performCloneVMDiscovery :: Exception occured while logging Clone VM details for agentkey : " + agentKey , e);
		} finally
		{
		     try {
		    	 if (fileOutputStream != null) {
 		    			fileOutputStream.close();
 		    	 }
			     } catch (IOException ex) {
			    	 AgentLogger.printErr(1, "performCloneVMDiscovery :: Ignore!!! Exception occured while closing the file output stream", ex);
		     }
		}
	}
}
