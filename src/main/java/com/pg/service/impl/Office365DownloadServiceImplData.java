package com.pg.service.impl;

import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.extensions.Drive;
import com.microsoft.graph.models.extensions.DriveItem;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.requests.extensions.GraphServiceClient;
import com.microsoft.graph.requests.extensions.IDriveCollectionPage;
import com.microsoft.graph.requests.extensions.IDriveCollectionRequest;
import com.microsoft.graph.requests.extensions.IDriveCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IDriveSearchCollectionPage;
import com.microsoft.graph.requests.extensions.IUserRequestBuilder;
import com.pg.controller.Graph;
import com.pg.element.FileDownloadElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseFactory;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicStatusLine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Office365DownloadServiceImplData {
	
	private static final String BEARER = "Bearer ";
	
	/**
	 * This holds the last response from executeDownload or executeDownloadUsingGraph. It is null
	 * until one of them has run.
	 */
	private HttpResponse result;

	
	/** The authorization token element. */
	private PciAuthorizationTokenElement authorizationTokenElement;
	
	/** The device uuid. */
	private String deviceUUID;
	
	/** The download url. */
	private String downloadUrl;
	
	private String proxyUserName;
	/** The password. */
	private String password;
	/** The host. */
	private String host;
	/** The port. */
	private int port;
	
	/** The drive id. */
	private String driveId;
	
	/** The graph client. */
	private IGraphServiceClient graphClient;
	
	/** The file item id. */
	private String fileItemId;

	/** The one drive unique folder name. */
	private String oneDriveUniqueFolderName;
	

	/** The download status code. */
	private int downloadStatusCode;

	/** The file download element. */
	private FileDownloadElement fileDownloadElement;
	
	/**
	 * Instantiates a new office365 download service impl data using a proxy.
	 */
	public Office365DownloadServiceImplData(String proxyUserName,
			String password, String host, int port) {
		super();
		this.proxyUserName = proxyUserName;
		this.password = password;
		this.host = host;
		this.port = port;
	}

	/**
	 * Instantiates a new office365 download service impl data.
	 */
	public Office365DownloadServiceImplData() {
		super();
	}
	/** The Constant logger. */
	private static Logger logger = LoggerFactory.getLogger(Office365DownloadServiceImplData.class);

 
	protected HttpResponse executeDownload() throws ClientProtocolException, IOException {
		logger.debug(" ............new path................." + downloadUrl);
		// Create client connection to download the documents.
		HttpGet get = new HttpGet(downloadUrl);
		// setToken must have been called first, because a null token element fails here before any
		// request is made.
		get.addHeader("Authorization", BEARER + this.authorizationTokenElement.getAccessToken());
		get.addHeader("Accept", "application/json;odata=verbose");
		get.addHeader("Content-Type", "*/*");
	
		// The User-Agent header is added only when a decoration value is configured. An empty
		// value leaves the client's default User-Agent in place.
		if(!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
			get.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
			logger.debug("..add retry THROTTLE_DECOR..............."+PCHelperConstant.getODBDecorationValue());
		}
		// The proxy is used only when user name, password and host are all non-empty and port is
		// positive. Otherwise the request goes direct, which is always the case with the
		// no-argument constructor.
		if(!StringUtils.isEmpty(proxyUserName) 
				&& !StringUtils.isEmpty(password) 
				&& !StringUtils.isEmpty(host) 
				&& port > 0 ) {
			
			logger.debug(" using proxy ....");
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
	        // The credentials are scoped to the proxy host and port, so they are sent only in
	        // response to that proxy's challenge.
	        credsProvider.setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(proxyUserName, password));
	        CloseableHttpClient httpclient = HttpClients.custom()
	                // this call's client is never closed, so it keeps no connection once the body is read
	                .setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE)
	                .setDefaultCredentialsProvider(credsProvider).build();
			 
			HttpHost proxy = new HttpHost(host, port);
			RequestConfig config = RequestConfig.custom()
					.setProxy(proxy)
					.build();
			get.setConfig(config);
	        // The response is stored in result as well as returned, so getResult reflects the last
	        // download from either execute method.
	        result = httpclient.execute(get);
	        
		} else {
			logger.debug(" without proxy ....");
			HttpClient      httpclient = HttpClientUtil.getSSlConnection();
			// Execute and get the response.
			result = httpclient.execute(get);		
		}
		 
		logger.debug(  result.getStatusLine().getReasonPhrase()+"...Inside execute..." +result.getStatusLine().getStatusCode() );
		return result;
	}

	protected HttpResponse executeDownloadUsingGraph() throws IOException, ClientProtocolException {
		
		try {
			HttpGet get = new HttpGet(downloadUrl);
			get.addHeader("Authorization", BEARER + this.authorizationTokenElement.getAccessToken());
			get.addHeader("Accept", "application/json;odata=verbose");
			get.addHeader("Content-Type", "*/*");
		
			if(!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
				get.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
				logger.debug("..add retry THROTTLE_DECOR..............."+PCHelperConstant.getODBDecorationValue());
			}
			if(!StringUtils.isEmpty(proxyUserName) 
					&& !StringUtils.isEmpty(password) 
					&& !StringUtils.isEmpty(host) 
					&& port > 0 ) {
				
				logger.debug(" using proxy ....");
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
		        credsProvider.setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(proxyUserName, password));
		        CloseableHttpClient httpclient = HttpClients.custom()
		                .setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE)
		                .setDefaultCredentialsProvider(credsProvider).build();
				 
				HttpHost proxy = new HttpHost(host, port);
				RequestConfig config = RequestConfig.custom()
						.setProxy(proxy)
						.build();
				get.setConfig(config);
		        result = httpclient.execute(get);
		        
			} else {
				logger.debug(" without proxy ....");
				HttpClient      httpclient = HttpClientUtil.getSSlConnection();
				// Execute and get the response.
				result = httpclient.execute(get);		
			}
			 
			logger.debug(  result.getStatusLine().getReasonPhrase()+"...Inside execute..." +result.getStatusLine().getStatusCode() );
			
		} catch (GraphServiceException e) { 
			logger.error("... failed graph exception ... " +e.getResponseCode() );
			HttpResponseFactory factory = new DefaultHttpResponseFactory(); 
			// The Graph error is turned into a response with that status, no reason phrase and no
			// body, so callers read the status the same way as for a real response.
			result = factory.newHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1,e.getResponseCode(),null), null);			
			 
		}
		return result;
	}
	
	
	protected FileDownloadElement executeDownloadUsingGraphClient() throws IOException, ClientProtocolException {
		
		// The element is created before the request, so a GraphServiceException still returns an
		// element that carries the error status and message.
		fileDownloadElement = new FileDownloadElement();
		try {
			IGraphServiceClient graphClient = getGraphClient(this.authorizationTokenElement.getAccessToken());
			logger.debug("before execute request in grpah client...");
			InputStream iStream = graphClient
									.customRequest(this.downloadUrl, InputStream.class)
									.buildRequest().get();
			// These values are set by this code, not read from a response. Any non-Graph failure
			// propagates, and a new FileDownloadElement replaces the stored one on every call.
			fileDownloadElement.setDownloadStatuscode(200);
			fileDownloadElement.setInputStream(iStream);
			fileDownloadElement.setReasonPhrase("OK");
		} catch (GraphServiceException e) {
			fileDownloadElement.setDownloadStatuscode(e.getResponseCode());
			fileDownloadElement.setReasonPhrase(e.getResponseMessage());
			logger.debug("GraphService exception:"+e.getResponseCode());
		}
		
		return fileDownloadElement;
	}
	
	/**
	 * Returns the id of the drive whose web URL ends in "PB" and stores it in driveId. It returns
	 * "401" on an unauthorized Graph error and "" when no drive matches or any other failure
	 * occurs. Only the first page of drives is examined, and if several match, the last one wins.
	 */
	public String getPBFolderItemId() {
		String pbFolderItemId = "";
		try {
			IGraphServiceClient graphClient = getGraphClient(this.authorizationTokenElement.getAccessToken());
			IUserRequestBuilder uRequestbuilder = graphClient.users(this.authorizationTokenElement.getAccountId());
			IDriveCollectionRequestBuilder dcBuilder = uRequestbuilder.drives();
			IDriveCollectionRequest driveCollRequest = dcBuilder.buildRequest();
			IDriveCollectionPage driveCollectionPages = driveCollRequest.get();
			for (Drive drive : driveCollectionPages.getCurrentPage()) {
				if(isPBDrive(drive.getRawObject().toString())) {
					pbFolderItemId = drive.id;
					this.driveId = pbFolderItemId;
				}
			}
		} catch (GraphServiceException e) {
			logger.error("GraphServiceException", e);
			if(e.getResponseCode()==401) {
				// signals an expired or invalid access token to the caller
				pbFolderItemId = "401";
			}
 
		} catch (Exception e) {
			logger.error("graph exception to get id:", e);
		}
		logger.debug("driveId:"+this.driveId);
		return pbFolderItemId;
	}
 

	/**
	 * Searches the drive in driveId, so getPBFolderItemId or setDriveId must run first. It returns
	 * the item id, "404" when nothing matches, "401" on an unauthorized Graph error and "" on any
	 * other failure, so callers must test for these codes before treating the value as an id.
	 */
	protected String searchFileItemInOneDrive(String name) {
		String fileItem = "";
		try {
			IGraphServiceClient graphClient = getGraphClient(this.authorizationTokenElement.getAccessToken());
			IDriveSearchCollectionPage search = graphClient.users(this.authorizationTokenElement.getAccountId())
												.drives()
												.byId(this.driveId)
												.search(name)
												.buildRequest()
												.get();
			if(search == null || search.getRawObject() == null){
				logger.debug("Search object is null...");
				return "";
			}
			logger.debug("search result:"+search.getRawObject().toString());
			JSONObject jsonObject = new JSONObject(search.getRawObject().toString());
			JSONArray jArray = jsonObject.getJSONArray("value");
			// isNull(0) is also true for an empty "value" array, so no hit returns "404". Only the
			// first hit is used and any others are ignored.
			if(!jArray.isNull(0)) {
				JSONObject jsonObj = (JSONObject)jArray.get(0);
				// This overwrites driveId with the drive that holds the hit, and later calls to
				// getFileItem and the drive getters see this value.
				this.driveId = jsonObj.getJSONObject("parentReference").getString("driveId");
				fileItem = jsonObj.getString("id");
				// fileItemId is set only after getFileItem returns normally. If getFileItem
				// fails with a Graph error, the catch below returns "401" or ""; if it throws
				// anything else, the id in fileItem is still returned, but fileItemId keeps its
				// old value.
				getFileItem(this.authorizationTokenElement.getAccountId(),this.driveId,fileItem);
				this.fileItemId =fileItem;
				return this.fileItemId;
			} else {
				logger.debug("search not found.....");
				return "404";
			}
			
		
				
		} catch (GraphServiceException e) {
			logger.error("GraphServiceException", e);
			// the hit's id is no result when reading its folder failed
			fileItem = "";
			if(e.getResponseCode()==401) {
				// signals an expired or invalid access token to the caller
				fileItem = "401";
			}
			
		} catch (Exception e) {
			logger.error("graph exception to get id:", e);
		}
		return fileItem;
	}
	
	protected void getFileItem(String userId,String driveId,String itemId) throws IOException {
		try {
			 
				// This uses the graphClient field, not a parameter. It must already have been
				// built by getGraphClient(token), as searchFileItemInOneDrive does just before
				// calling this method.
				DriveItem driveitem = graphClient.users(userId)
												.drives().byId(driveId)
												.items().byId(itemId)
												.buildRequest().get();

				if(driveitem == null || driveitem.getRawObject() == null){
					logger.debug("driveItem object is null...");
					return;
				}
				
				logger.debug("get file item result:"+driveitem.getRawObject().toString());
				
				JSONObject jsonObject = new JSONObject(driveitem.getRawObject().toString());
				if(jsonObject !=null && jsonObject.getJSONObject("parentReference") !=null) {
					String folderPath = jsonObject.getJSONObject("parentReference").getString("path");
					logger.debug("folderPath..."+folderPath);
					
					// keep only the first folder below "/root:/"
					int firstIndex = folderPath.indexOf("/root:/");
					// The 7 skips the length of "/root:/" and the split keeps only the first
					// folder after it. For example, "/drive/root:/Alpha/Beta" becomes "Alpha/Beta"
					// and then "Alpha". If the path has no "/root:/", indexOf gives -1 and
					// substring throws, which is not caught here and reaches the caller.
					folderPath = folderPath.substring(firstIndex).substring(7);
					folderPath = Arrays.asList(folderPath.split("/")).get(0);
					this.oneDriveUniqueFolderName =folderPath;
					logger.debug("unique folder path..."+oneDriveUniqueFolderName);
				}
			 
				
		
				
		}  catch (GraphServiceException e) { 
			logger.debug("exception...."+e.getMessage());
			if(e.getResponseCode()==401) {
				logger.error("un authorized........"+e.getResponseMessage());
			}
			// the caller must not take the item as found when its folder is unknown
			throw e;
		} 
		
		
	}


	protected IGraphServiceClient getGraphClient(String accessToken) {
		
		Graph graph = Graph.getInstance(accessToken);
		// A new client is built on every call and replaces the graphClient field, so the field
		// always holds the client built for the most recent token.
		this.graphClient = GraphServiceClient.builder()
							.authenticationProvider(graph)
							.buildClient();
		this.graphClient.setServiceRoot(PCHelperConstant.getGraphServiceRoot());
		
		return graphClient;
	} 
	
	private static boolean isPBDrive(String json) {
		boolean pbDrive = false;
		String webUrl ="";
		try {
			JSONObject jsonObject = new JSONObject(json);
			
			webUrl =(String)jsonObject.get("webUrl");
			// The library name is the text after the last "/". For example, ".../sites/team/PB"
			// gives "PB", which matches in any letter case. A missing webUrl makes get throw,
			// which is logged and treated as not a PB drive.
			String docLibraryName = webUrl.substring(webUrl.lastIndexOf("/")+1);
			
			if(!StringUtils.isEmpty(docLibraryName) && docLibraryName.equalsIgnoreCase("PB")) {
				pbDrive = true;
			}
			
		}catch(Exception e){
			logger.error(webUrl+"...unable to get drive .... "+e.getMessage());
			pbDrive = false;
		}
		return pbDrive;
		
	}

	/**
	 * Gets the result.
	 *
	 * @return the result
	 */
	public HttpResponse getResult() {
		return result;
	}

	/**
	 * Sets the result.
	 *
	 * @param result the new result
	 */
	public void setResult(HttpResponse result) {
		this.result = result;
	}

	/**
	 * Gets the token.
	 *
	 * @return the token
	 */
	public PciAuthorizationTokenElement getToken() {
		return authorizationTokenElement;
	}

	/**
	 * Sets the token.
	 *
	 * @param token the new token
	 */
	public void setToken(PciAuthorizationTokenElement token) {
		this.authorizationTokenElement = token;
	}

	/**
	 * Gets the device uuid.
	 *
	 * @return the device uuid
	 */
	public String getDeviceUUID() {
		return deviceUUID;
	}

	/**
	 * Sets the device uuid.
	 *
	 * @param deviceUUID the new device uuid
	 */
	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	/**
	 * Gets the download url.
	 *
	 * @return the download url
	 */
	public String getDownloadUrl() {
		return downloadUrl;
	}

	/**
	 * Sets the download url.
	 *
	 * @param downloadUrl the new download url
	 */
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	/**
	 * Gets the drive id.
	 *
	 * @return the drive id
	 */
	public String getDriveId() {
		return driveId;
	}

	/**
	 * Sets the drive id.
	 *
	 * @param driveId the new drive id
	 */
	public void setDriveId(String driveId) {
		this.driveId = driveId;
	}

	/**
	 * Gets the graph client.
	 *
	 * @return the graph client
	 */
	public IGraphServiceClient getGraphClient() {
		return graphClient;
	}

	/**
	 * Sets the graph client.
	 *
	 * @param graphClient the new graph client
	 */
	public void setGraphClient(IGraphServiceClient graphClient) {
		this.graphClient = graphClient;
	}

	/**
	 * Gets the file item id.
	 *
	 * @return the file item id
	 */
	public String getFileItemId() {
		return fileItemId;
	}

	/**
	 * Sets the file item id.
	 *
	 * @param fileItemId the new file item id
	 */
	public void setFileItemId(String fileItemId) {
		this.fileItemId = fileItemId;
	}

	/**
	 * Gets the one drive unique folder name.
	 *
	 * @return the one drive unique folder name
	 */
	public String getOneDriveUniqueFolderName() {
		return oneDriveUniqueFolderName;
	}

	/**
	 * Sets the one drive unique folder name.
	 *
	 * @param oneDriveUniqueFolderName the new one drive unique folder name
	 */
	public void setOneDriveUniqueFolderName(String oneDriveUniqueFolderName) {
		this.oneDriveUniqueFolderName = oneDriveUniqueFolderName;
	}

	/**
	 * Gets the download status code.
	 *
	 * @return the download status code
	 */
	public int getDownloadStatusCode() {
		return downloadStatusCode;
	}

	/**
	 * Sets the download status code.
	 *
	 * @param downloadStatusCode the new download status code
	 */
	public void setDownloadStatusCode(int downloadStatusCode) {
		this.downloadStatusCode = downloadStatusCode;
	}

	/**
	 * Gets the file download element.
	 *
	 * @return the file download element
	 */
	public FileDownloadElement getFileDownloadElement() {
		return fileDownloadElement;
	}

	/**
	 * Sets the file download element.
	 *
	 * @param fileDownloadElement the new file download element
	 */
	public void setFileDownloadElement(FileDownloadElement fileDownloadElement) {
		this.fileDownloadElement = fileDownloadElement;
	}

}
