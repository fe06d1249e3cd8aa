/*
 * Handles agent registration requests by deciding whether an incoming agent is a fresh install, a
 * reinstall, a VM clone or an already known agent, then storing its properties and filling the
 * MonitorConfig sent back to it. isMonitorAdded returns null when a new registration must follow,
 * setting the reInstall or forceAddition flags that addMonitor later turns into agent properties.
 * Otherwise it returns the existing agent key as a Long, and doExistingMonitorActions updates that
 * agent instead. Both paths derive host and DNS names the same way, fill Properties through
 * setDeviceProperties and copy keys into MonitorConfig through setDeviceConfiguration.
 * postAdditionActions and doPostProcessingActions use the inherited monitorConfig and raInput
 * fields to cache keys and the agent version by agent key.
 */
package com.calvodex.itom.agent.servletImpl;

import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.CustomFieldsDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.itom.agent.ITOMAgentRequestProcessor;
import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentUpgradeHandler;
import com.calvodex.opmanager.agent.RegisterAgentImpl;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.site24x7.plus.client.api.handler.RegisterAgentHandler;
import com.site24x7.plus.client.util.dto.RaInput;
import com.site24x7.plus.server.util.JSONObjectWrapper;
import com.site24x7.plus.server.util.S247Exception;
import com.site24x7.plus.server.util.S247ServerUtil;
import com.site24x7.plus.server.util.enums.S247ErrorCodes;
import com.site24x7.plus.server.util.enums.ServerSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ITOMAgentRegisterAgentImpl extends RegisterAgentHandler {

    @Override
    public void setLogRequestId() {
        // Bumps the shared request counter kept by ITOMAgentRequestProcessor rather than storing
        // an id on this handler.
        ITOMAgentRequestProcessor.incrementReqCount();
    }

    /**
     * Returns null when a new registration must follow, either a fresh install of the current
     * version or a detected clone. Returns the agent key parsed as a Long when the agent should be
     * re-registered. Throws S247Exception for outdated fresh installs, unknown keys and devices
     * missing from the cache.
     */
    @Override
    public Long isMonitorAdded(RaInput raInput , MonitorConfig monConfig) throws S247Exception {
        String monAgentKey = raInput.getMonAgentKey();
        String agentUniqueID  = raInput.getAgentUniqueId();
        String agentVersion  = raInput.getVersion();
        String agentIP = raInput.getIpAddress();
        String agentSerialNo  = raInput.getSerialNo();
        String domainName = raInput.getDomainName();
        String agentHost = raInput.getHostname();
        // agentDNS starts as the raw hostname and is made fully qualified below, while agentHost
        // is reduced to the short name.
        String agentDNS = raInput.getHostname();
        boolean isdNameExistsinHost=false;
        // The isNotEmpty check guards charAt against an empty domain; for example "corp.local."
        // becomes "corp.local".
        if(S247ServerUtil.isNotEmpty(domainName) && domainName.charAt(domainName.length()-1)=='.'){
            //Remove the trailing dot from the domain name, if present
            domainName = domainName.substring(0,domainName.length()-1);
        }
        if(S247ServerUtil.isNotEmpty(domainName)){
            // With domain "corp.local", hostname "web1.corp.local" gives agentHost "web1", leaves
            // agentDNS unchanged and sets the flag. Hostname "web1" instead gives agentDNS
            // "web1.corp.local".
            if (agentHost.endsWith("." + domainName)){
            	agentHost = agentHost.substring(0, agentHost.length() - (domainName.length()+1));
            	isdNameExistsinHost=true;
            }
            else{
                agentDNS=agentDNS+"."+domainName;
            }
        }
        ITOMAgentLogger.printLog(1, "[ITOMAgentRegisterAgentImpl] "+ "isMonitorAdded - AgentKey : "+monAgentKey+" agentDNS : "+agentDNS+" agentVersion : "+agentVersion+" agentHost : "+agentHost+" agentUniqueID : "+agentUniqueID+" agentIP : "+agentIP+" agentSerialNo : "+agentSerialNo);
        // The MEAGENT key marks the fresh-installation path, which is accepted only when the agent
        // reports exactly the version returned by getLinCentralVersion; any other version throws
        // INVALID_AGENT_VERSION.
        if ("MEAGENT".equals(monAgentKey)) {
            String reInstallAgentKey = null;
            if(agentVersion.equals(AgentUpgradeHandler.getInstance().getLinCentralVersion())) {
                // When the hostname already carried the domain, the first lookup tries the doubled
                // suffix, for example "web1.corp.local.corp.local". If nothing matches, the plain
                // agentDNS is looked up next.
                if (isdNameExistsinHost) {
                    reInstallAgentKey = AgentDetailsUtil.getAgentKeyForDnsName(agentDNS+"."+domainName);
                }
                ITOMAgentLogger.printLog(1, "[ITOMAgentRegisterAgentImpl] "+"isMonitorAdded - Fresh Installation Case - agentDNS : "+ agentDNS +" reInstallAgentKey : "+reInstallAgentKey);
                if (reInstallAgentKey == null) {
                    reInstallAgentKey = AgentDetailsUtil.getAgentKeyForDnsName(agentDNS);
                }

                //Delete the existing agent details, if any, so that the agent can be added again
                if (reInstallAgentKey != null) {
                	ITOMAgentLogger.printLog(1, "[ITOMAgentRegisterAgentImpl] "+"isMonitorAdded - Fresh Installation Case - Manual Reinstallation of the agent detected. reInstallAgentKey : " + reInstallAgentKey);
                    // Old details are deleted before the new registration, and reInstall makes
                    // addMonitor send "reinstall" as true. Null is returned whether or not an
                    // earlier registration was found.
                    AgentDetailsUtil.deleteAgentDetails(reInstallAgentKey);
                    monConfig.setReInstall(true);
                }
                AgentLogger.printLog(3,"[ITOMAgentRegisterAgentImpl] :: isMonitorAdded - Fresh Installation Case - Fresh Installation of the agent detected. agentDNS : "+ agentDNS);
                return null;
            }
            throw new S247Exception(S247ErrorCodes.INVALID_AGENT_VERSION);
        } else if (AgentUtil.isAgentDevice(monAgentKey)) {
        	boolean isCloneAgent=false;
        	Map cloneLogDetailsMap = new HashMap();
        	// Clone checks are skipped when detection is disabled or the key is listed in
        	// upgradeVec; isCloneAgent then stays false and the agent is simply re-registered.
        	if(AgentConstants.isVMClonedAgentDetectionEnabled && !AgentUpgradeHandler.upgradeVec.contains(monAgentKey)){//VmClonedAgentHandling
        		String devMoName=AgentDetailsUtil.getDeviceNameForAgentKey(monAgentKey);
        		ITOMAgentLogger.printLog(1, "[ITOMAgentRegisterAgentImpl] "+"isMonitorAdded - VM Clone Detection for agentKey : "+monAgentKey+" devMoName : "+devMoName+" agentDNS : "+agentDNS+" agentIP : "+agentIP+" agentSerialNo : "+agentSerialNo);
				// When no device maps to the key, only the stored HOSTNAME is compared,
				// case-insensitively. A stored name ending in the domain is compared with
				// agentDNS, and any other name with the short agentHost. For example, stored
				// "web1.corp.local" against agentDNS "web2.corp.local" marks a clone, while a
				// missing HOSTNAME never does.
				if(devMoName==null){
					Object agentHostObj=AgentUtil.getAgentProperty(monAgentKey, "HOSTNAME");
					if(agentHostObj != null) {
					    ITOMAgentLogger.printLog(1, "[ITOMAgentRegisterAgentImpl] "+"isMonitorAdded - VM Clone Detection - Idle Agent Identified for agentHostObj : "+agentHostObj.toString());
					    cloneLogDetailsMap.put("agentHostInDB",agentHostObj);
					    if(S247ServerUtil.isNotEmpty(domainName) && ((String)agentHostObj).endsWith("." + domainName)) {
					    	isCloneAgent = !((String)agentHostObj).equalsIgnoreCase(agentDNS);
					    } else {
					    	isCloneAgent = !((String)agentHostObj).equalsIgnoreCase(agentHost);
					    }
					}
				} else {
					DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(devMoName);
					if(deviceCache == null){
						ITOMAgentLogger.printErr(1, "[ITOMAgentRegisterAgentImpl] "+"isMonitorAdded - VM Clone Detection - Device Cache not found for Device : "+devMoName+" for agentKey : "+monAgentKey+" agentDNS : "+agentDNS+". Hence sending retry request by exception Throw.");
						// The log text describes this INVALID_PARAM exception as the way to make
						// the agent retry while the device cache is not populated.
						throw new S247Exception(S247ErrorCodes.INVALID_PARAM);
					}
					//Get Device IP
					String devIpInDB = deviceCache.getIpAddress();
					String devDNSInDB = deviceCache.getDnsName();

					//Fall back to the serial number custom field when the device has no serial number
					String devCustomSerialNoInDB = CustomFieldsDBUtil.getInstance().getSerialNoCFsForDevice(devMoName);
		            // A device serial that is null, empty or the text "NULL" counts as absent, so
		            // the custom-field serial is used instead, and that value may itself be null.
		            String devSerialNoInDB = (deviceCache.getSerialNumber() != null && !"".equals(deviceCache.getSerialNumber()) && !"NULL".equalsIgnoreCase(deviceCache.getSerialNumber()))?deviceCache.getSerialNumber():devCustomSerialNoInDB;

		            if(devCustomSerialNoInDB != null) {
		            	cloneLogDetailsMap.put("devCustomSerialNoInDB", devCustomSerialNoInDB);
		            }
		            cloneLogDetailsMap.put("agentdeviceCache", deviceCache);

					ITOMAgentLogger.printLog(1, "[ITOMAgentRegisterAgentImpl] "+"isMonitorAdded - VM Clone Detection - Property Log for agentKey : "+monAgentKey+" DBSerialNo : "+devSerialNoInDB+" devCustomSerialNoInDB : "+devCustomSerialNoInDB+" AgentSerialNo : "+agentSerialNo+" DBIP : "+devIpInDB+" AgentIP : "+agentIP+" DBDNS : "+devDNSInDB+" agentDNS : "+agentDNS);

					//Set up all the match flags
					boolean isSerialNoMatched = (devSerialNoInDB!=null && agentSerialNo!=null && devSerialNoInDB.equalsIgnoreCase(agentSerialNo));
					// equalsIgnoreCase returns false for a null agentIP, so a missing agent IP
					// never counts as a match.
					boolean isIpMatches = (devIpInDB!=null && devIpInDB.equalsIgnoreCase(agentIP));
					boolean isDNSMatches = false;

					if(devDNSInDB != null){

						String compareAgentDNS = agentDNS;

						if(S247ServerUtil.isNotEmpty(domainName)) {
							// Stored names that end in the domain twice, such as
							// "web1.corp.local.corp.local", are compared against agentDNS with the
							// domain appended once more, so agentDNS "web1.corp.local" still
							// matches.
							String doubleSuffixDomain = "."+domainName+"."+domainName;
							if(devDNSInDB.toLowerCase().endsWith(doubleSuffixDomain.toLowerCase())){
								compareAgentDNS = agentDNS+"."+domainName;
							}
						}
						isDNSMatches=devDNSInDB.equalsIgnoreCase(compareAgentDNS);
					}

					ITOMAgentLogger.printLog(1, "[ITOMAgentRegisterAgentImpl] "+"isMonitorAdded - VM Clone Detection - Gathered Match Conditions for agentKey : "+monAgentKey+" -> isSerialNoMatched : "+isSerialNoMatched+ " isIpMatches : "+isIpMatches+ " isDNSMatches : "+isDNSMatches);

					// A matching serial makes the agent a clone only when both IP and DNS differ.
					// A serial mismatch counts as the same device when both IP and DNS match and
					// as a clone when both differ. A single match is settled by
					// isVMCloneWithPartitionDetailsUpdateAllowed.
					if (isSerialNoMatched) {
						if (!isIpMatches && !isDNSMatches) {
							// Same SerialNo, but both IP and DNS mismatch --->> vmClone case
							ITOMAgentLogger.printLog(1, "[ITOMAgentRegisterAgentImpl] "+"isMonitorAdded - VM Clone Detection - Same Serial No but Both IP/DNS Mismatch for agentKey : "+monAgentKey+". Hence Identified the Agent as vm clone case. DevMoName : "+devMoName);
							isCloneAgent = true;
						}
						// Otherwise IP and/or DNS matched ---->>>> same device
					} //Different SerialNo
					else {
						if (isIpMatches && isDNSMatches) {
							// SerialNo - Mismatch but IP and DNS matched
							ITOMAgentLogger.printLog(1, "[ITOMAgentRegisterAgentImpl] "+"isMonitorAdded - VM Clone Detection - Both IP/DNS matched for agentKey : "+monAgentKey+". Hence Proceeding with Same Device Update. DevMoName : "+devMoName);
						} else if (!isIpMatches && !isDNSMatches) {
							// Both IP and DNS mismatch with Non-matching SerialNo
							ITOMAgentLogger.printLog(1, "[ITOMAgentRegisterAgentImpl] "+":: isMonitorAdded - VM Clone Detected for agentKey : "+monAgentKey+". Since all 3 parameters SerialNo/IP/DNS mismatched. DevMoName : "+devMoName);
							isCloneAgent = true;
						} else { // Either IP / DNS matched
							ITOMAgentLogger.printLog(1, "[ITOMAgentRegisterAgentImpl] "+"isMonitorAdded - VM Clone Detection - Either IP/DNS matched for agentKey : "+monAgentKey+". Hence, Based on isvmCloneWithPartitionDetailsUpdateAllowed flag, Proceeding with Same Device Update or Retry. DevMoName : "+devMoName);

							// Clone details are logged here even when the flag lets the update
							// proceed; when the flag is off they are logged again before the new
							// registration.
							RegisterAgentImpl.getInstance().logVMCloneDetails(convertRaInputToAgentProps(raInput, monAgentKey, agentDNS),cloneLogDetailsMap);

							if (AgentConstants.isVMCloneWithPartitionDetailsUpdateAllowed) {
								//Allowed Flow - Proceed with Same Device Update
								ITOMAgentLogger.printLog(1, "[ITOMAgentRegisterAgentImpl] "+"isMonitorAdded - Proceeding with Same Device Update since isvmCloneWithPartitionDetailsUpdateAllowed flag is enabled for agentKey : "+monAgentKey+" agentDNS : "+agentDNS+" DevMoName : "+devMoName);
							} else {
								isCloneAgent=true;
								AgentLogger.printLog(3,"[ITOMAgentRegisterAgentImpl] - isMonitorAdded :: "+"VM Clone Detected for agentKey : "+monAgentKey+" agentDNS : "+agentDNS+" since isvmCloneWithPartitionDetailsUpdateAllowed is disabled.");
							}
						}
					}
				}
        	}

        	// forceAddition makes addMonitor set NewAgentID to YES, so the clone gets a separate
        	// registration instead of overwriting the original device.
        	if(isCloneAgent) {
        		//vmClone case. Proceed with a new Registration
        		ITOMAgentLogger.printLog(1, "[ITOMAgentRegisterAgentImpl] "+"isMonitorAdded - Identified the Agent as vm clone case., Since Proceeding the New Registration. Agent : "+monAgentKey+" agentDNS : "+agentDNS);
        		RegisterAgentImpl.getInstance().logVMCloneDetails(convertRaInputToAgentProps(raInput, monAgentKey, agentDNS),cloneLogDetailsMap);
        		monConfig.setForceAddition(true);
        		//return null, which triggers the new Registration
        		return null;
        	} else {
        		//Reregistration --->> return monitorId (agentKey)
        		monConfig.setAgentKey(monAgentKey);
        		// The agent key must be numeric here, because parseLong throws
        		// NumberFormatException for any other text.
        		return Long.parseLong(monAgentKey);
        	}
        } else {
            // A key that is neither MEAGENT nor an agent device is rejected as INVALID_USER.
            throw new S247Exception(S247ErrorCodes.INVALID_USER);
        }
    }

    /**
     * The session ID and zip password come from two separate generateAgentAuthkey calls.
     * AGENT_ADD_NEW makes setDeviceConfiguration take the key from agentUniqueID instead of from
     * the request's key. If addAgentDevice reports no connection, the monitor id is cleared and a
     * plain Exception is thrown.
     */
    @Override
    public Long addMonitor(RaInput raInput , MonitorConfig monConfig) throws Exception {
        Properties agentProps = new Properties();
        setDeviceProperties(agentProps, raInput);
        agentProps.setProperty("agentSessionID", AgentUtil.generateAgentAuthkey());
        agentProps.setProperty("zipPassword", AgentUtil.generateAgentAuthkey());
        if(monConfig.isForceAddition()){
            agentProps.setProperty("NewAgentID", "YES");
        }
        if(monConfig.isReInstall()){
        	agentProps.setProperty("reinstall", "true");
        }
        agentProps.setProperty("AGENT_ADD_NEW", "true");
        boolean connectionEstablished = RegisterAgentImpl.getInstance().addAgentDevice(agentProps);
        if (connectionEstablished) {
            setDeviceConfiguration(agentProps, monConfig);
        }else {
            ITOMAgentLogger.printErr(1, "[ITOMAgentRegisterAgentImpl] "+"addMonitor - Error while adding the agent device. agentDNS : "+agentProps.getProperty("monagentDNS")+" agentHost : "+agentProps.getProperty("monagentID"));
            monConfig.setMonitorId(null);
            throw new Exception();
        }
        return monConfig.getMonitorId();
    }

    @Override
    protected void postAdditionActions() {
        // The zip password and session key are cached under the agent key so that
        // doExistingMonitorActions can hand the same values back on a later re-registration.
        ITOMCacheUtil.getInstance().put("AgentZipPassword" , monitorConfig.getAgentKey() , monitorConfig.getZKey());
        AgentConstants.agentKeyVsSessionId.put(monitorConfig.getAgentKey() , monitorConfig.getSessionKey());
    }

    /**
     * The stored properties are refreshed first, and the session ID and zip password are added
     * only afterwards, so they are not part of the update. AGENT_ADD_NEW is absent here, so
     * setDeviceConfiguration keeps the request's agent key.
     */
    @Override
    public void doExistingMonitorActions() {
        String monAgentKey = raInput.getMonAgentKey();
        Properties agentProps = new Properties();
        setDeviceProperties(agentProps, raInput);
        agentProps.setProperty("monagentKey", monAgentKey);
        RegisterAgentImpl.getInstance().updateAgentProps(monAgentKey, agentProps);

        AgentUpgradeHandler upgrdHandler=AgentUpgradeHandler.getInstance();
        String currentVersion=raInput.getVersion();
        // Once the agent reports the central version, its pending upgrade entry is removed; agents
        // still on another version keep theirs.
        if(currentVersion.equals(upgrdHandler.getLinCentralVersion())) {
        	upgrdHandler.removeUpgradeEntry(monAgentKey);
        }

        agentProps.setProperty("agentSessionID", AgentConstants.agentKeyVsSessionId.get(monAgentKey));
        agentProps.setProperty("zipPassword", (String)ITOMCacheUtil.getInstance().get("AgentZipPassword",monAgentKey));
        setDeviceConfiguration(agentProps, monitorConfig);
    }

    @Override
    public void doPostProcessingActions(HttpServletRequest req , HttpServletResponse response) {
    	// The reported version is cached under the key that setDeviceConfiguration stored, so this
    	// step relies on monitorConfig having been filled on either path.
    	RegisterAgentImpl.getInstance().addAgentVersionInCache(monitorConfig.getAgentKey(),raInput.getVersion());
    	AgentLogger.printLog(3,"[ITOMAgentRegisterAgentImpl] :: doPostProcessingActions - Agent Registration Success - agentKey : "+monitorConfig.getAgentKey()+" agentDNS : "+raInput.getHostname());
    }

    /**
     * Applies the same trailing-dot and domain handling as isMonitorAdded, so monagentDNS holds
     * the fully qualified name and monagentID holds the short host.
     */
    private void setDeviceProperties(Properties agentProps , RaInput raInput) {
    	String domainName = raInput.getDomainName();
        String agentHost = raInput.getHostname();
        String dnsName = raInput.getHostname();
        if(S247ServerUtil.isNotEmpty(domainName) && domainName.charAt(domainName.length()-1)=='.'){
            //Remove the trailing dot from the domain name, if present
            domainName = domainName.substring(0,domainName.length()-1);
        }
        if(S247ServerUtil.isNotEmpty(domainName)){
            if (agentHost.endsWith("." + domainName)){
            	agentHost = agentHost.substring(0, agentHost.length() - (domainName.length()+1));
            }
            else{
                dnsName=dnsName+"."+domainName;
            }
        }
        agentProps.setProperty("monagentDNS", dnsName);
        agentProps.setProperty("agentUniqueID", raInput.getAgentUniqueId());
        agentProps.setProperty("monagentID", agentHost);
        // The clock offset is the server time minus the agent timestamp; for example 1,000,500
        // minus 1,000,000 is stored as "500".
        agentProps.setProperty("timeDiff", String.valueOf(System.currentTimeMillis() - raInput.getTimestamp()));
        // put is used instead of setProperty, so the value keeps the type returned by getUptime
        // rather than being converted to a String.
        agentProps.put("uttSec", raInput.getUptime());
        agentProps.setProperty("agentVersion", raInput.getVersion());
        agentProps.setProperty("IpAddress", raInput.getIpAddress());
        // The MAC address and serial number are stored only when non-empty, so a missing key means
        // the agent did not report that value.
        if(S247ServerUtil.isNotEmpty(raInput.getMacAddress())) {
            agentProps.setProperty("MACAddress", raInput.getMacAddress());
        }
        if(S247ServerUtil.isNotEmpty(raInput.getSerialNo())) {
            agentProps.setProperty("serialNo", raInput.getSerialNo());
        }
        agentProps.setProperty("osName", getUNIXDeviceType(raInput.getSubType()));

    }

    /**
     * Matching is case-insensitive, so "sunos" maps to "Solaris"; null, empty or unrecognised
     * names all map to "Unknown".
     */
    private String getUNIXDeviceType(String agentOS) {
        String type = "Unknown";
        if(agentOS == null || agentOS.isEmpty()) {
            return type;
        }
        if (agentOS.equalsIgnoreCase("Linux")) {
            type = "Linux";
        } else if (agentOS.equalsIgnoreCase("SunOS")) {
            type = "Solaris";
        } else if (agentOS.equalsIgnoreCase("AIX")) {
            type = "IBM AIX";
        } else if (agentOS.equalsIgnoreCase("FreeBSD")) {
            type = "Linux FreeBSD";
        } else if (agentOS.equalsIgnoreCase("OSX")) {
            type = "Mac OS";
        }
        return type;
    }

    private void setDeviceConfiguration(Properties agentProps , MonitorConfig monConfig) {

        String monAgentKey = raInput.getMonAgentKey();
        // New registrations use agentUniqueID as the key, and existing ones keep the key from the
        // request.
        if (Boolean.parseBoolean(agentProps.getProperty("AGENT_ADD_NEW"))) {
            monAgentKey = agentProps.getProperty("agentUniqueID");
        }

        if (agentProps.containsKey("agentSessionID")) {
            // The session ID is copied into both the session key and SKey.
            monConfig.setSessionKey(agentProps.getProperty("agentSessionID"));
            monConfig.setSKey(agentProps.getProperty("agentSessionID"));
        }
        if (agentProps.containsKey("zipPassword")) {
            monConfig.setZKey(agentProps.getProperty("zipPassword"));
        }
        monConfig.setAgentKey(monAgentKey);
        // The monitor id is the numeric value of the agent key, so a non-numeric agentUniqueID
        // would throw NumberFormatException here.
        monConfig.setMonitorId(Long.parseLong(monAgentKey));
        monConfig.setPollInterval(AgentDetailsUtil.getDataCollPollIntervalForItomAgent(monAgentKey));
        // Uptime monitoring is switched on only for the Standard and Lite editions flagged in
        // NmsUtil.
        if(NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition){
            monConfig.setUptimeMonitor(true);
        }
    }

    /**
     * Sets the IT automation, plugin and data collection modules to "1" on the JSON it was given
     * and returns that same object.
     */
    protected JSONObjectWrapper updateAgentSettings(JSONObjectWrapper settingsJSON){
        settingsJSON.put(ServerSettings.IT_AUTOMATION_MODULE.getKeyName(), "1");
        settingsJSON.put(ServerSettings.PLUGIN_MODULE.getKeyName(), "1");
        settingsJSON.put(ServerSettings.DATA_COLLECTION.getKeyName(), "1");
        return settingsJSON;
    }
    
    /**
     * Builds only the fields used for clone logging. A null serial is stored as an empty string
     * because Properties cannot hold null values.
     */
    private Properties convertRaInputToAgentProps(RaInput raInput, String monAgentKey, String agentDNS) {
    	Properties agentProps = new Properties();
    	agentProps.setProperty("monagentKey", monAgentKey);
    	agentProps.setProperty("monagentDNS", agentDNS);
    	agentProps.setProperty("IpAddress", raInput.getIpAddress());
    	agentProps.setProperty("serialNo", raInput.getSerialNo()!=null?raInput.getSerialNo():"");
    	return agentProps;
    }
}
