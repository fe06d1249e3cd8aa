// Stand-in for the agent-registration framework: the registration flow that a handler fills in, answered as JSON.
package com.site24x7.plus.client.api.handler;

import com.site24x7.plus.client.util.dto.RaInput;
import com.site24x7.plus.server.util.JSONObjectWrapper;
import com.site24x7.plus.server.util.S247Exception;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public abstract class RegisterAgentHandler {

    protected RaInput raInput;
    protected MonitorConfig monitorConfig;

    public abstract void setLogRequestId();

    /** The monitor ID of an agent already added, or null when the agent is to be added. */
    public abstract Long isMonitorAdded(RaInput raInput, MonitorConfig monConfig) throws S247Exception;

    public abstract Long addMonitor(RaInput raInput, MonitorConfig monConfig) throws Exception;

    protected abstract void postAdditionActions();

    public abstract void doExistingMonitorActions();

    public abstract void doPostProcessingActions(HttpServletRequest req, HttpServletResponse response);

    protected JSONObjectWrapper updateAgentSettings(JSONObjectWrapper settingsJSON) {
        return settingsJSON;
    }

    public void handleRequest(HttpServletRequest req, HttpServletResponse response) throws IOException {
        JSONObject answer;
        try {
            raInput = new RaInput(req);
            monitorConfig = new MonitorConfig();
            setLogRequestId();
            if (isMonitorAdded(raInput, monitorConfig) == null) {
                addMonitor(raInput, monitorConfig);
                postAdditionActions();
            } else {
                doExistingMonitorActions();
            }
            answer = monitorConfig.toJSON().put("settings", updateAgentSettings(new JSONObjectWrapper()));
            doPostProcessingActions(req, response);
        } catch (S247Exception e) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            answer = new JSONObject().put("errorCode", e.getErrorCode().getCode()).put("error", e.getErrorCode().name());
        } catch (Exception e) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            answer = new JSONObject().put("error", String.valueOf(e));
        }
        response.setContentType("application/json");
        response.getWriter().write(answer.toString());
    }

    /** The agent's configuration that the registration answers with. */
    public static class MonitorConfig {

        private boolean reInstall;
        private boolean forceAddition;
        private String agentKey;
        private Long monitorId;
        private String sessionKey;
        private String sKey;
        private String zKey;
        private int pollInterval;
        private boolean uptimeMonitor;

        public boolean isReInstall() {
            return reInstall;
        }

        public void setReInstall(boolean reInstall) {
            this.reInstall = reInstall;
        }

        public boolean isForceAddition() {
            return forceAddition;
        }

        public void setForceAddition(boolean forceAddition) {
            this.forceAddition = forceAddition;
        }

        public String getAgentKey() {
            return agentKey;
        }

        public void setAgentKey(String agentKey) {
            this.agentKey = agentKey;
        }

        public Long getMonitorId() {
            return monitorId;
        }

        public void setMonitorId(Long monitorId) {
            this.monitorId = monitorId;
        }

        public String getSessionKey() {
            return sessionKey;
        }

        public void setSessionKey(String sessionKey) {
            this.sessionKey = sessionKey;
        }

        public void setSKey(String sKey) {
            this.sKey = sKey;
        }

        public String getZKey() {
            return zKey;
        }

        public void setZKey(String zKey) {
            this.zKey = zKey;
        }

        public void setPollInterval(int pollInterval) {
            this.pollInterval = pollInterval;
        }

        public void setUptimeMonitor(boolean uptimeMonitor) {
            this.uptimeMonitor = uptimeMonitor;
        }

        JSONObject toJSON() {
            return new JSONObject().put("agentKey", agentKey).put("monitorId", monitorId).put("sessionKey", sessionKey)
                    .put("sKey", sKey).put("zKey", zKey).put("pollInterval", pollInterval).put("uptimeMonitor", uptimeMonitor)
                    .put("reInstall", reInstall);
        }
    }
}
