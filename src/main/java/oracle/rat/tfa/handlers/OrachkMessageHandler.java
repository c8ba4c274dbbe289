/*
 * Handles orachk action messages received by this node. parseArgs splits the argument string into
 * action name, arguments, user, timeout, env file and target nodes, stored in fields that the
 * later steps read. processCommand then sends the env file to the targets, forwards the request to
 * each remote target with _NODE_LOCAL so that node acts only on itself, and runs the action here
 * if this host is a target. Remote nodes answer line by line until DONE, and
 * "<host>:PID_STATUS:<pid>" lines create status files. stoprun reads a file of host:pid lines and
 * stops each PID locally or through a stoppid request.
 */
package oracle.rat.tfa.handlers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.managers.OrachkManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

public class OrachkMessageHandler extends TFAMessageHandler {
	
	/**
	 * Stays null when parsing fails or no action is given, and processCommand then does nothing.
	 */
	private String actionName = null;
	
	private String actionArgs;
	
	/**
	 * Target-node spec from _NODE_. It is "local", "all" (case-insensitive), a single host or a
	 * comma list.
	 */
	private String nodes = "local";
	
	/**
	 * Built by processNodeList from nodes. It stays null if parseArgs returns before reaching that
	 * call.
	 */
	private List<String> nodeList;
	
	/**
	 * Holds -1 unless a _TIME_ value was parsed.
	 */
	private int timeout = -1;
	
	private String nonRootUser = null;
	
	private String envFile = null;
	
	/**
	 * The trimmed name is compared with node names, PID-file hosts and actionHost to tell local
	 * work from remote work.
	 */
	String myhostname = new Host().getHostname().trim();
	
	
	public OrachkMessageHandler() {
        super();
    }

    public OrachkMessageHandler(String line, String remoteHost, PrintWriter out) {
        super(line, remoteHost, out);
    }
    
	/**
     * Process the actionMessage
     */
    @Override
    public void process() {
        // preProcess must run first, because parseArgs fills the fields that processCommand reads.
        TFACLogger.logger.debug("process");
        preProcess();
        processCommand();
        postProcess();
    }
    
    /**
     * preProcess the actionMessage, parseArgs
     */
    @Override
    void preProcess() {
        super.preProcess();
        TFACLogger.logger.debug("preProcess");
        parseArgs();
    }

    /**
     * process the actionMessage
     */
    @Override
    void processCommand() {
        super.processCommand();
        TFACLogger.logger.debug("processCommand");
        // Nothing runs when parsing left no action. Otherwise the env file is sent before the
        // request is forwarded, and remote nodes are handled before the local run.
        if(actionName == null || actionName.length() == 0) {
        	TFACLogger.logger.warn("Action Name is not set due to issues while parsing Arguments");
        	return;
        }
        
        // Copy the Env File to Remote Nodes
        copyEnvFile();
        
        // Make Socket Call to Remote Nodes
        processRemoteNodes();
        
        // Process on Local Node
        processOnLocalNode();
    }

    /**
     * postProcess the actionMessage
     */
    @Override
    void postProcess() {
        super.postProcess();
        TFACLogger.logger.debug("postProcess");
    }
    
    
    
    /**
     * parse the Incoming Request
     */
    private void parseArgs() {
    	
    	try {
            
			// Get the Args
			actionArgs = getArgs();
			
			if(actionArgs == null || actionArgs.length() == 0) {
				return;
			}
		
			// Check if ";" is present in Args , discard everything after ";"
			if(actionArgs.indexOf(";") != -1) {
				// Everything from the first ";" on is dropped. For "getstats;rm x", only
				// "getstats" is parsed.
				actionArgs = actionArgs.split(";")[0];
			}
			
			// Check for Node List
			if(actionArgs.indexOf("_NODE_") != -1) {
				// Markers are split off from the right in the order _NODE_, _USER_, _TIME_, _ENV_,
				// _ARG_, so they must appear as ARG, ENV, TIME, USER, NODE. For
				// "COMPLIANCE_RUN_ARG_x_ENV_e.sh_TIME_600_USER_u_NODE_ALL", this gives action
				// COMPLIANCE_RUN, args x, env e.sh, timeout 600, user u and nodes ALL.
				String[] temp = actionArgs.split("_NODE_");
				// A repeated marker, or an empty value after the last marker (for example
				// "x_NODE_"), yields a length other than 2 and cancels the action.
				if(temp.length != 2) {
					printWriter.println("Issue while parsing arguments. Please check.");
					TFACLogger.logger.warn("Issue with Arguments at _NODE_");
					actionName = null;
					return;
				}
				actionArgs = temp[0];
				nodes = temp[1];
			}
			
			// Check for Non Root User
			if(actionArgs.indexOf("_USER_") != -1) {
				String[] temp = actionArgs.split("_USER_");
				if(temp.length != 2) {
					printWriter.println("Issue while parsing arguments. Please check.");
					TFACLogger.logger.warn("Issue with Arguments at _USER_");
					actionName = null;
					return;
				}
				actionArgs = temp[0];
				nonRootUser = temp[1];
			}
			
			
			// Check for Time Out
			if(actionArgs.indexOf("_TIME_") != -1) {
				String[] temp = actionArgs.split("_TIME_");
				if(temp.length != 2) {
					printWriter.println("Issue while parsing arguments. Please check.");
					TFACLogger.logger.warn("Issue with Arguments at _TIME_");
					actionName = null;
					return;
				}
				actionArgs = temp[0];
				// A non-numeric value throws NumberFormatException. The catch block below then
				// skips processNodeList and actionName is still null.
				timeout = Integer.parseInt(temp[1]);
			}
			
			// Check for Env File
			if(actionArgs.indexOf("_ENV_") != -1) {
				String[] temp = actionArgs.split("_ENV_");
				if(temp.length != 2) {
					printWriter.println("Issue while parsing arguments. Please check.");
					TFACLogger.logger.warn("Issue with Arguments at _ENV_");
					actionName = null;
					return;
				}
				actionArgs = temp[0];
				envFile = temp[1];
			}
			
			// Check if actionName
			if(actionArgs.indexOf("_ARG_") != -1) {
				String[] temp = actionArgs.split("_ARG_");
				if(temp.length != 2) {
					printWriter.println("Issue while parsing arguments. Please check.");
					TFACLogger.logger.warn("Issue with Arguments at _ARG_");
					actionName = null;
					return;
				}
				actionName = temp[0];
				actionArgs = temp[1];
			}
			
			else {
				// ActionName is not set. For Ex. - IBSWITCHES , copycvuzip
				actionArgs = actionArgs.trim();
				// Without _ARG_, only these two actions are accepted, and they carry empty
				// arguments.
				if(!actionArgs.equals("IBSWITCHES") && !actionArgs.equals("copycvuzip")) {
					printWriter.println("Invalid Action Message to Process : " + actionArgs);
					TFACLogger.logger.warn("Invalid Action Message to Process : " + actionArgs);
					actionName = null;
					return;
				}
				actionName = actionArgs;
				actionArgs = "";
			}
			
			// Process NodeList
			processNodeList();
			
		} catch(Exception e) {
			e.printStackTrace();
		}
    	
    	TFACLogger.logger.debug("Action Name : " + actionName);
    	TFACLogger.logger.debug("Action Args : " + actionArgs);
    	TFACLogger.logger.debug("Orachk User : " + nonRootUser);
    	TFACLogger.logger.debug("Node List : " + nodes);
    	TFACLogger.logger.debug("Timeout : " + timeout);
    	TFACLogger.logger.debug("Environment File : " + envFile);
		
    }	
    
    
    /**
     * Process the Request on Local Node
     */
    public void processOnLocalNode() {
    	
    	try {
    		
    		// Targets that do not include this host skip local work. Those targets were already
    		// handled by processRemoteNodes.
    		if(!nodeList.contains(myhostname)) {
    			TFACLogger.logger.debug("Not Processing Orachk Request on Local Host");
    			return;
    		}
    		
    		if(actionName == null || actionName.length() == 0) {
    			printWriter.println("No Action Message to Process");
    			return;
    		}
    		
    		if(actionName.equals("COMPLIANCE_RUN")) {
    			
    			// Start Compliance Run on Local Node
    			int pid = OrachkManager.complianceRun(this);
    			// Send Feedback to Front-ED
    			if(pid != -2) {
    				// A request from this host gets a plain message. A request relayed from
    				// another node gets the "<host>:PID_STATUS:<pid>" form, which that node's
    				// processRemoteNodes parses into a status file.
    				if(actionHost.equals(myhostname)) {
    					printWriter.println("Started Orachk Process with ID : " + pid);
    				}
    				else {
    					printWriter.println(myhostname + ":PID_STATUS:" + pid);
    				}	
    			}
    			else {
    				printWriter.println("FAILED to start Compliance Run. Please check Arguments");
    			}
    			
    		}
    		
    		// Print Orachk Process on Local Node
    		else if(actionName.equals("getpid")) {
    			OrachkManager.printOrachkProcess(actionArgs, printWriter); 
    		}
    		
    		// Get the Resource Usage of Orachk Process
    		else if(actionName.equals("getstats")) {
    			OrachkManager.printOrachkProcessStats(printWriter);
    		}
    		
    		else if(actionName.equals("runstatus")) {
    			TFACLogger.logger.debug("Status of Orachk Run on " + actionHost + " : " + actionArgs);
    			// Update Status File
    			OrachkManager.updateStatusFile(actionHost, actionArgs, nonRootUser);
    		}
    		
    		// Run IB Switches
    		else if(actionName.equals("IBSWITCHES")) {
    			OrachkManager.runIBSwitches(printWriter, nonRootUser);
    		}
    		
    		// Copy CVU Zip to Remote Nodes
    		else if(actionName.equals("copycvuzip")) {
    			copyCvuZip();
    		}
    		
    		// Stop the Orachk Run
    		else if(actionName.equals("stoprun")) {
    			stopOrachkRun();
    		}
    		
    		// Stop the Local PID
    		else if(actionName.equals("stoppid")) {
    			OrachkManager.stopOrachkProcess(actionArgs);
    		}
    		
    		else {
    			printWriter.println("Invalid Action Message to Process : " + actionName);
    		}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
    	
    }
    
    /**
     * Process the Node List
     */
    public void processNodeList() {
    	
    	// nodes can only be empty if set through setNodes, since parseArgs rejects an empty _NODE_
    	// value.
    	if(nodes == null || nodes.length() == 0) {
    		return;
    	}
    	
    	try {
    	
    		nodeList = new ArrayList<>();
    	
    		// LOCAL adds this host without checking it against the TFA host list.
    		if(nodes.equalsIgnoreCase("LOCAL")) {
    			nodeList.add(myhostname);
    			return;
    		}
    		
    		// Get Node List
    		List<String> hostList = TFAHost.getHostsInTFA();
    		TFACLogger.logger.debug("Node List in TFA : " + hostList);
    		
    		if(nodes.equalsIgnoreCase("ALL")) {
    			// ALL shares the list returned by getHostsInTFA instead of copying it.
    			nodeList = hostList;
    		}
    		else {
    			if(nodes.indexOf(",") != -1) {
    				// Names are matched exactly as written, without trimming. For "host1, host2",
    				// " host2" is not found and is only logged.
    				String[] temp = nodes.split(",");
    				List<String> tempList = Arrays.asList(temp);
    				tempList.forEach(node -> {
    					if(hostList.contains(node)) {
		        			nodeList.add(node);
		        		}
	    				else {
	    					TFACLogger.logger.warn(node + " is not part of TFA Node List - " + hostList);
	    				}
    				});
    			}
    			
    			else {
    				if(hostList.contains(nodes)) {
	        			nodeList.add(nodes);
	        		}
    				else {
    					TFACLogger.logger.warn(nodes + " is not part of TFA Node List - " + hostList);
    				}
    			}
    		}
    		
    		TFACLogger.logger.debug("Node List : " + nodeList);
    		
		} catch(Exception e) {
			TFACLogger.logger.warn("Exception in processNodeList : " + e.getMessage());
			e.printStackTrace();
		}
		
    }
    
    /**
     * Copy CVU Zip File to Remote Nodes
     */
    public void copyCvuZip() {
    	
    	try {
    		// Get CVU Zip
    		File cvuZip = new File(OrachkManager.getCvuZip());
    		
    		// Validate CVU Zip file
    		if(OrachkManager.validateCvuZip(cvuZip, nonRootUser, printWriter)) {
    			
    			// Construct Remote Host Message to Copy CVU Zip
    			String zipMsg = myhostname + ":zipreadyfortransferusingtag:cvuzip:" + cvuZip.length();
    			TFACLogger.logger.debug("CVU Zip Remote Request : " + zipMsg);
    			
    			// Make Socket Connections
    			List<String> hostList = TFAHost.getHostsInTFA();
    			TFACLogger.logger.debug("CVU Zip - Node List in TFA : " + hostList);
    			sendRequestToRemoteNode(zipMsg, hostList);
    			// This is printed once the send call returns without an exception.
    			printWriter.println("Successfully copied CVU Zip to Remote Nodes");
    		}
    		
    		else {
    			TFACLogger.logger.warn("Failed to validate CVU Zip File : " + cvuZip.getName());
    		}
    	} catch(Exception e) {
    		TFACLogger.logger.warn("Exception in copyCvuZip : " + e.getMessage());
    		e.printStackTrace();
    	}
    	
    	
    }
    
    /**
     * Stop Orachk Run
     */
    public void stopOrachkRun() {
    	
    	// actionArgs is the PID file name, taken relative to the orachk data directory of
    	// nonRootUser.
    	if(actionArgs == null || actionArgs.length() == 0) {
    		TFACLogger.logger.warn("PID File is not set in stopOrachkRun : " + actionArgs);
    		return;
    	}
    	
    	// Process PID File
    	String dataDir = OrachkManager.getInstance().getOrachkDataDir(nonRootUser);
    	File pidFile = new File(dataDir+File.separator+actionArgs);
    	TFACLogger.logger.debug("PID File in stopOrachkRun : " + pidFile);
    	
    	if(!isWithinDir(dataDir, pidFile)) {
    		TFACLogger.logger.warn("PID File is not inside the Orachk data directory : " + pidFile);
    		return;
    	}
    	
    	if(!pidFile.exists() || pidFile.length() == 0) {
    		TFACLogger.logger.warn("PID File not found or File length is 0 : " + pidFile.getName());
    		return;
    	}
    	
    	// Map to Store host:pid
    	Map<String, String> pidMap = new HashMap<>();
    	
    	try(BufferedReader br  = new BufferedReader(new FileReader(pidFile))) {
    		
    		String line = null;
    		while((line = br.readLine()) != null) {
    			
    			TFACLogger.logger.debug("PID Line : " + line);
    			
    			// Skips lines that have no colon or start with one. A line such as "host1:4242:9"
    			// splits into 3 parts and is also skipped.
    			if(line.indexOf(":") <= 0) {
    				continue;
    			}
    			
    			String[] splitLine = line.split(":");
    			if(splitLine.length != 2) {
    				TFACLogger.logger.warn("Issue with PID Line in stopOrachkRun : " + line);
    				continue;
    			}
    			
    			// A host listed twice keeps its last PID.
    			pidMap.put(splitLine[0].trim(), splitLine[1].trim());
    			
    		}
    		
    	} catch(Exception e) {
    		TFACLogger.logger.warn("Exception while reading PID File : " + e.getMessage());
    		e.printStackTrace();
    	}
    	
    	TFACLogger.logger.debug("PID Map : " + pidMap);
    	
    	try {
	    	if(pidMap.size() > 0) {
	    	
		    	List<String> hostList = TFAHost.getHostsInTFA();
		    	
		    	
		    	// Each stop request carries _NODE_LOCAL so the receiving node acts only on itself,
		    	// e.g. "host1:orachkmsg:stoppid_ARG_4242_NODE_LOCAL". The entry of this host is
		    	// stopped here, and hosts outside the TFA list send nothing.
		    	String nodeStr = "_NODE_LOCAL";
		    	
		    	// Loop through Map and Send Stop PID Message to Remote Hosts
		    	pidMap.forEach((remoteHost, orachkPid) -> {
		    		
		    		TFACLogger.logger.debug("Remote Host : " + remoteHost + ", Orachk PID : " + orachkPid);
		    		
		    		// If sendRequestToRemoteNode throws, forEach stops and the remaining hosts in
		    		// the map get no stop request.
		    		if(hostList.contains(remoteHost) && !remoteHost.equals(myhostname)) {
		    			
		    			String remoteReq = myhostname + ":orachkmsg:stoppid_ARG_"+ orachkPid + nodeStr;
		    			TFACLogger.logger.debug("Remote Request : " + remoteReq);
		    			
		    			sendRequestToRemoteNode(remoteReq, remoteHost);
		    		}
		    		else if(remoteHost.equals(myhostname)) {
		    			OrachkManager.stopOrachkProcess(orachkPid);
		    		}
		    		else {
		    			TFACLogger.logger.warn(remoteHost + " is not part of TFA Cluster");
		    		}
		    		
		    	});
	    	}
	    	
    	} catch(Exception e) {
    		TFACLogger.logger.warn("Exception while processing PID Map : " + e.getMessage());
    		e.printStackTrace();
    	}
    	
    	// Remove PID File
    	try {
    		// The PID file is deleted even if reading it or sending the stop requests failed.
    		boolean status = pidFile.delete();
	    	TFACLogger.logger.info("Removing PID File : " + pidFile.getName() + ", Status : " + status);
    	} catch(Exception e) {
    		TFACLogger.logger.warn("Exception while removing PID File : " + e.getMessage());
    		e.printStackTrace();
    	}
    	
    }
    
    /**
     * Copy Env File to Remote Nodes
     */
    public void copyEnvFile() {
    	
    	if(envFile == null || envFile.length() == 0) {
    		return;
    	}
    	
    	// With LOCAL targets there is no other node to receive the file.
    	if(nodes.equalsIgnoreCase("LOCAL")) {
    		return;
    	}
    	
    	try {
    		
    		
    		String dataDir = OrachkManager.getInstance().getOrachkDataDir(nonRootUser);
    		// From here the field holds the full path. Any later read through getEnvFile during
    		// this request sees the full path, not the name that was parsed.
    		envFile = dataDir+File.separator+envFile;
    		File file = new File(envFile);
    		TFACLogger.logger.debug("Env File : " + envFile);
    		
    		// For data dir /data/orachk, a name like "../x" resolves to /data/x and is refused
    		// before any transfer.
    		if(!isWithinDir(dataDir, file)) {
    			TFACLogger.logger.warn("Env File is not inside the Orachk data directory : " + envFile);
    			return;
    		}
    		
    		if(file.exists()) {
    			
    			String fileName = file.getName();
    			
    			if(nonRootUser != null && nonRootUser.length() > 0) {
    				// The user is appended with the same _USER_ marker used in requests, for
    				// example "env.sh_USER_oracle".
    				fileName += "_USER_" + nonRootUser;
    			}
    			
    			// Construct Remote Request
    			String remoteZipReq = myhostname + ":zipreadyfortransferusingtag:orachkzip-" + fileName + ":" + file.length();
    			TFACLogger.logger.debug("Env File Remote Request : " + remoteZipReq);
    			
    			// Send Message to Remote Node
    			sendRequestToRemoteNode(remoteZipReq, nodeList);
    		}
    		
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    }
    
    /**
     * Check that a file resolves to a location inside the given directory
     */
    private static boolean isWithinDir(String baseDir, File file) {
    	try {
    		// Canonical paths resolve ".." and symbolic links. Path.startsWith compares whole name
    		// elements, so /data/orachk2/f is not inside /data/orachk.
    		File base = new File(baseDir + File.separator).getCanonicalFile();
    		return file.getCanonicalFile().toPath().startsWith(base.toPath());
    	} catch(IOException e) {
    		// A path that cannot be resolved is treated as outside the directory.
    		return false;
    	}
    }
    
    /**
     * Process the Request on Remote Node
     */
    public void processRemoteNodes() {
    	
    	if(nodeList == null || nodeList.size() == 0) {
    		TFACLogger.logger.debug("Not Processing on Remote Nodes as Node List is not set");
    		return;
    	}
    	
    	// A target list holding only this host is handled entirely by processOnLocalNode.
    	if(nodeList.size() == 1 && nodeList.contains(myhostname)) {
    		TFACLogger.logger.debug("Not Processing on Remote Nodes as Node List has only Local Node : " + nodeList);
    		return;
    	}
    	
    	// copycvuzip sends this host's zip to the other nodes itself. Forwarded, each node would
    	// send its own zip to every node as well.
    	if(actionName.equals("copycvuzip")) {
    		// Forwarding copycvuzip would make each receiving node send its own zip to every node
    		// as well, so it is not forwarded.
    		return;
    	}
    	
    	// Frame the Orachk Request to send to Remote Nodes
    	String remoteArgs = getArgs();
    	
    	// Discard _NODE_
    	if(remoteArgs.indexOf("_NODE_") != -1) {
    		// The raw arguments are reused, but their node spec is replaced. For
    		// "COMPLIANCE_RUN_ARG_x_NODE_ALL", the message becomes "<this
    		// host>:orachkmsg:COMPLIANCE_RUN_ARG_x_NODE_LOCAL".
    		remoteArgs = remoteArgs.split("_NODE_")[0];
    	}
    	
    	String nodeStr = "_NODE_LOCAL";
    	
    	// Add _NODE_LOCAL
    	remoteArgs += nodeStr;
    	
    	TFACLogger.logger.debug("Orachk Remote Args : " + remoteArgs);
    	
    	String remoteMsg = myhostname + ":orachkmsg:" + remoteArgs;
    	TFACLogger.logger.debug("Orachk Remote Request : " + remoteMsg);
    	
    	// Make Socket calls to Remote Nodes
    	SSLSocket socket = null;
		PrintWriter out = null;
		BufferedReader in = null;
    	
    	// Nodes are contacted one at a time, and each node's replies are relayed before the next
    	// connection opens. A failure on one node is printed or logged and the loop moves on.
    	for(String nodeName : nodeList) {
    		
    		try {
    			
    			if(nodeName.equalsIgnoreCase(myhostname)) {
    				continue;
    			}
    			
    			TFACLogger.logger.debug("Making Socket connection to : " + nodeName);
    			
    			socket = SocketManager.getSecureSocketConnection(nodeName.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword);
    			
    			if(socket == null) {
    				printWriter.println("Failed to Connect to " + nodeName);
    				continue;
    			}
    			out = new PrintWriter(socket.getOutputStream(), true);
    			
    			// Send the Orachk Request to Remote Node
    			out.println(remoteMsg);
    			
    			// Recieve the Response from Remote Node
    			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    			
    			String remoteHostStatusPrefix = "REMOTE_NODE_" + nodeName + " : ";
    			String inputLine;
    			// Reading ends at a DONE line or when the remote side closes the stream.
    			while((inputLine = in.readLine()) != null) {
    				if(inputLine.equals("DONE")) {
    					TFACLogger.logger.debug("Status from " + nodeName + " : " + inputLine);
    					break;
    				}
    				// Get the PID from Remote Node
        			// Format of Status from Remote Node - <HOSTNAME>:PID_STATUS:<PID>
        			if(inputLine.startsWith(nodeName + ":PID_STATUS:")) {
        				String[] splitLine = inputLine.split(":");
        				// For "host2:PID_STATUS:4242", this creates a RUNNING status file for
        				// host2 and PID 4242 on a separate thread, so relaying the remaining lines
        				// is not delayed.
        				if(splitLine.length == 3) {
        					new Thread(() ->  OrachkManager.createStatusFile(nodeName, splitLine[2], "RUNNING", nonRootUser)).start();
        					printWriter.println(remoteHostStatusPrefix + "Process ID - " + splitLine[2]);
        				}
        			}
        			else {
        				// Every other line is relayed with a "REMOTE_NODE_<node> : " prefix.
        				printWriter.println(remoteHostStatusPrefix + inputLine);
        			}
    			}
    			 
    			
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
    		finally {
    			try {
    				if(in != null) {
    					// Setting in back to null keeps a later iteration's finally block from
    					// closing a reader that belongs to an earlier node.
    					in.close();
    					in = null;
    				}
    				
    				if(socket != null && !socket.isClosed()) {
    					socket.close();
    				}
    				
    			} catch(Exception e) {
    				e.printStackTrace();
    			}
    		}
    		
    	}
    	
    }
    
    
    /* ==========================================================
    							Setters and Getters 
       ==========================================================*/
    
    public void setActionName(String actionName) {
    	this.actionName = actionName;
    }
    
    public String getActionName() {
    	return this.actionName;
    }
    
    public void setActionArgs(String actionArgs) {
    	this.actionArgs = actionArgs;
    }
    
    public String getActionArgs() {
    	return this.actionArgs;
    }
    
    public void setNodes(String nodes) {
    	this.nodes = nodes;
    }
    
    public String getNodes() {
    	return this.nodes;
    }
    
    public void setNodeList(List<String> nodeList) {
    	this.nodeList = nodeList;
    }
    
    public List<String> getNodeList() {
    	return this.nodeList;
    }
    
    public void setTimeout(int timeout) {
    	this.timeout = timeout;
    }
    
    public int getTimeout() {
    	return this.timeout;
    }
    
    public void setNonRootUser(String nonRootUser) {
    	this.nonRootUser = nonRootUser;
    }
    
    public String getNonRootUser() {
    	return this.nonRootUser;
    }
    
    public void setEnvFile(String envFile) {
    	this.envFile = envFile;
    }
    
    public String getEnvFile() {
    	return this.envFile;
    }
    
}
