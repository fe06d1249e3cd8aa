/*
 * Handles agent registration requests sent by POST. The caller is authenticated by session ID,
 * checked against the plugin communication key for the generic OPMAGENT key or against the session
 * stored for a specific agent key. RegisterAgentImpl.checkAgentUpgrade then returns a code that
 * selects termination, fresh registration through doRegister, or re-upgrade through
 * AgentUpgradeHandler. Each path fills STATUS, ERROR_CODE and INITIATE_AGENT_UPGRADE, plus
 * credentials and checksums on success. Then AGENT_KEY and TIMEDIFF are added and AgentUtil
 * flushes the properties as the response.
 */
package com.calvodex.opmanager.agent.servlets;

import com.adventnet.me.itom.plugin.PluginFrameworkUtil;
import com.adventnet.me.opmanager.networkpath.server.NetworkPathConstants;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentMsiHandler;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.AgentStatusHandler;
import com.calvodex.opmanager.agent.AgentUpgradeHandler;
import com.calvodex.opmanager.agent.RegisterAgentImpl;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RegisterAgent extends HttpServlet {
    
    public RegisterAgent(){
        super();
    }

    public void init(){
    }

    /**
     * Every request that passes authentication gets a flushed property response, even if
     * processing throws. Requests missing the key or session get only failure headers.
     */
    public void doPost(HttpServletRequest req,HttpServletResponse response) throws IOException,ServletException{
        String agentKey=req.getParameter("monagentKey");
        AgentLogger.printLog(4,"Inside RegisterAgent Call..AgentKey:-"+agentKey);
        // Counted before validation, so rejected requests are counted too.
        AgentRequestHandler.incrementReqCount();
        // Computed before authentication; it is stored with a fresh registration and echoed as
        // TIMEDIFF in every flushed response.
        String timeDiff = AgentUtil.calculateTimeDiff(req.getParameter("timeStamp"));
        String sessionId = AgentUtil.getAgentSessionId(req);
        if(sessionId!=null && !"".equals(sessionId) && agentKey!=null && !"".equals(agentKey)){
            // OPMAGENT is a shared key used before the agent has its own key, so it is checked
            // against the plugin's AGENT communication key rather than a per-agent session.
            if (agentKey.equals("OPMAGENT")) {
                if (!PluginFrameworkUtil.getInstance().getCommunicationKey("AGENT").equals(sessionId)) {
                    AgentUtil.sendUnAuthorizedErrResponse(response);
                    return;
                }
            } else {
                if (!AgentUtil.checkIfSessionIdExists(sessionId, agentKey)) {
                    AgentUtil.sendUnAuthorizedErrResponse(response);
                    return;
                }
            }
            Properties agentProps = AgentUtil.getInstance().getRequestParameters(req);
            Properties resProps = new Properties();
            try{
                APIDBUtil.getInstance().updateMETrackFeatureDetails("AgentMonitoring");
                String agentVersion = agentProps.getProperty("agentVersion","");
                // The code selects the branch below: 3 terminates the agent, 2 registers it and 1
                // re-upgrades it. Any other value adds no STATUS, leaving only AGENT_KEY and
                // TIMEDIFF in the response.
                int upgradeResult = RegisterAgentImpl.getInstance().checkAgentUpgrade(agentProps);
                if(upgradeResult == 3){
                    resProps.setProperty("STATUS", "failure");
                    resProps.setProperty("ERROR_CODE", "TERMINATE_AGENT");
                    resProps.setProperty("INITIATE_AGENT_UPGRADE", "FALSE");
                }
                else{
                    // For the generic key, the agent is identified by the agentUniqueID parameter;
                    // otherwise the key itself is the ID.
                    String agentId = (agentKey.equals("OPMAGENT")) ? agentProps.getProperty("agentUniqueID") : agentKey;
                    RegisterAgentImpl.getInstance().addAgentVersionInCache(agentId,agentVersion);
                    if(upgradeResult == 2){ // Register the agent
		        // The caller's remote address and the clock difference are added to the request
		        // properties before they go to doRegister.
		        agentProps.put("CLIENTADDRESS",req.getRemoteAddr());
                    	agentProps.setProperty("timeDiff", timeDiff);
                        Properties agentDetails = RegisterAgentImpl.getInstance().doRegister(agentProps);
                        // A missing RETRY_REQUIRED entry parses as false.
                        boolean isRetryRequired = agentDetails.containsKey("RETRY_REQUIRED") && Boolean.parseBoolean(agentDetails.getProperty("RETRY_REQUIRED"));
                        // From here on, agentKey is the key assigned by registration, and that key
                        // is returned as AGENT_KEY.
                        agentKey = agentDetails.getProperty("agentKey");
                        AgentUpgradeHandler.getInstance().clearUpgradeInfo(agentKey); 
                        try {
                            // If encryption throws, sessionId keeps the value read from the
                            // request, and that value is what AGENT_SESSIONID then carries.
                            sessionId=AgentUtil.getInstance().getAESEncryptStr(agentDetails.getProperty("sessionID",""));
                        } catch(Exception jniEx) {
                            AgentLogger.printErr(4,"[UPDATEMSI::] Error occured on enoding the string using Native code.",jniEx);
                        }
                        // A registered virtual host gets the same terminate response as upgrade
                        // code 3.
                        if(agentDetails.getProperty("isVirtualHost")!=null && agentDetails.getProperty("isVirtualHost").equals("true")){
                            resProps.setProperty("STATUS", "failure");
                            resProps.setProperty("ERROR_CODE", "TERMINATE_AGENT");
                            resProps.setProperty("INITIATE_AGENT_UPGRADE", "FALSE");
                        } else if (!"".equals(agentKey) && !agentKey.equals("OPMAGENT") && !isRetryRequired) {
                            resProps.setProperty("STATUS", "success");
                            resProps.setProperty("ERROR_CODE", "0");
                            resProps.setProperty("INITIATE_AGENT_UPGRADE", "FALSE");
                            resProps.setProperty("MAX_NP_MONITOR_COUNT", String.valueOf(NetworkPathConstants.MAX_NP_PER_AGENT));
                            resProps.setProperty("MAX_SCRIPT_MONITOR_COUNT", String.valueOf(AgentConstants.agent_MAX_SCRIPT_MONITOR_COUNT));
                            
                            try {
                                // Checksums are encrypted before being sent; if any encryption
                                // throws, the checksums already set stay and the rest are left
                                // out, while registration still succeeds.
                                resProps.setProperty("FILEOPM_CHECKSUM",AgentUtil.getInstance().getAESEncryptStr(AgentMsiHandler.getInstance().getExactFileChecksum("FileOPM.vbs")));
                                resProps.setProperty("FOLDEROPM_CHECKSUM",AgentUtil.getInstance().getAESEncryptStr(AgentMsiHandler.getInstance().getExactFileChecksum("FolderOPM.vbs")));
                                resProps.setProperty("TT_CS",AgentUtil.getInstance().getAESEncryptStr(AgentMsiHandler.getInstance().getExactFileChecksum("tracetcp.exe")));
                            } catch(Exception jniEx) {
                                AgentLogger.printErr(4,"[UPDATEMSI::] Error occured on enoding the string using Native code.",jniEx);
                            }
                            // The zip password goes out as FileID and is then removed from
                            // agentDetails.
                            if(agentDetails.containsKey("zipPassword")) {
                                resProps.setProperty("FileID",agentDetails.getProperty("zipPassword"));
                                agentDetails.remove("zipPassword");
                            }
                            if(agentDetails.containsKey("sessionID")) {
                                resProps.setProperty("AGENT_SESSIONID",sessionId);
                            }
                            // Forwarded only when doRegister supplied it.
                            if(agentDetails.containsKey("AGENT_UID")) {
                                resProps.setProperty("AGENT_UID",agentDetails.getProperty("AGENT_UID"));
                            }                    
                        } else {
                            resProps.setProperty("STATUS", "failure");
                            resProps.setProperty("ERROR_CODE", "RETRY");
                            resProps.setProperty("INITIATE_AGENT_UPGRADE", "FALSE");
                        }
                    } 
                    else if(upgradeResult == 1){ // Re-upgrade
                        // The availability time and AGENT_UP status are recorded whether or not
                        // checkForUpgrade allows the upgrade.
                        boolean initiateUpgrade = AgentUpgradeHandler.getInstance().checkForUpgrade(agentId,false,true);
                        AgentAvailabilityHandler.agentVsTimeMap.put(agentId,String.valueOf(System.currentTimeMillis()));
                        AgentStatusHandler.updateAgentStatus(agentId, "AGENT_UP");
                        if(initiateUpgrade){
                            resProps.setProperty("STATUS", "success");
                            resProps.setProperty("ERROR_CODE", "0");
                            resProps.setProperty("INITIATE_AGENT_UPGRADE", "TRUE");
                            // A generic-key caller has no agent key of its own yet, so it is given
                            // its agent ID as the key, plus the checksums and stored credentials
                            // it needs for the upgrade.
                            if ("OPMAGENT".equals(agentKey)) {
                                AgentLogger.printUgrdLog(3, "[ RegisterAgent ] :: Reupgrade Initiated for the Agent: "+agentId);
                                agentKey = agentId;
                                try {
                                    resProps.setProperty("FILEOPM_CHECKSUM",AgentUtil.getInstance().getAESEncryptStr(AgentMsiHandler.getInstance().getExactFileChecksum("FileOPM.vbs")));
                                    resProps.setProperty("FOLDEROPM_CHECKSUM",AgentUtil.getInstance().getAESEncryptStr(AgentMsiHandler.getInstance().getExactFileChecksum("FolderOPM.vbs")));
                                } catch(Exception jniEx) {
                                    AgentLogger.printErr(4,"[UPDATEMSI::] Error occured on enoding the string using Native code.",jniEx);
                                } 
                                // Unlike the registration path, the stored sessionID is forwarded
                                // here without further encryption.
                                Properties props = RegisterAgentImpl.getInstance().getPropsForReupgrade(agentId);
                                if(props.containsKey("sessionID")) {
                                    resProps.setProperty("AGENT_SESSIONID",props.getProperty("sessionID"));
                                }
                                if(props.containsKey("zipPassword")){
                                    resProps.setProperty("FileID",props.getProperty("zipPassword"));
                                }
                            }
                        }else {
                            // A false result from checkForUpgrade is logged as a full upgrade
                            // queue, and the agent is told to retry.
                            AgentLogger.printUgrdLog(3,"[ RegisterAgent ] :: Upgrade Vector full. Hence dropping the request for Agent : "+agentKey);
                            resProps.setProperty("STATUS", "failure");
                            resProps.setProperty("ERROR_CODE", "RETRY");
                            resProps.setProperty("INITIATE_AGENT_UPGRADE", "FALSE");
                        }
                    }
                }
            }	
            catch(Exception e){
                // Any exception turns the response into RETRY, overwriting the status fields,
                // though checksums or credentials already set may remain.
                resProps.setProperty("STATUS", "failure");
                resProps.setProperty("ERROR_CODE", "RETRY");
                resProps.setProperty("INITIATE_AGENT_UPGRADE", "FALSE");
                e.printStackTrace();
            }
            // Carries the key as reassigned by registration or re-upgrade, not necessarily the one
            // the agent sent.
            resProps.setProperty("AGENT_KEY", agentKey);
            resProps.setProperty("TIMEDIFF",timeDiff);
            AgentUtil.getInstance().flushResponse(response, resProps);
        }
        else
        {
            // Only headers are set here; no response body is flushed.
            response.setHeader("STATUS", "failure");
            response.setHeader("errorCode", "Parameters are Invalid");
        }
    }
    
}
