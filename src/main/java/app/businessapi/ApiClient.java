/*
 * A JSON REST client for the business API, rooted at the service path businessApi/v2/.
 * ApiClientBuilder fixes the root URL, the service path and the batch path, and build() returns
 * the client. Each public factory method constructs a nested request with its required arguments,
 * which are null-checked in the constructor. It then runs the request through initialize and
 * returns it, so the caller can set optional parameters before executing. Fields marked @Key are
 * URL parameters: those named in braces in REST_PATH fill the path template, and the rest, when
 * non-null, go into the query string. Each response is parsed into the class passed to its
 * request's constructor.
 */
package app.businessapi;

import com.google.api.client.util.Key;

/**
 * Client for the businessApi (v2) endpoints.
 */
@SuppressWarnings("javadoc")
public class ApiClient extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient {

  // Fails early when the google-api-client on the classpath is too old.
  static {
    // Runs once when the class loads; checkState throws IllegalStateException when the check
    // fails. The test requires major version exactly 1, so a different major version is rejected
    // as well as any minor below 15. The %s is filled with GoogleUtils.VERSION.
    com.google.api.client.util.Preconditions.checkState(
        com.google.api.client.googleapis.GoogleUtils.MAJOR_VERSION.intValue() == 1
            && com.google.api.client.googleapis.GoogleUtils.MINOR_VERSION.intValue() >= 15,
        "You are currently running with version %s of google-api-client. "
            + "You need at least version 1.15 of google-api-client to run version "
            + "1.25.0 of the businessApi library.", com.google.api.client.googleapis.GoogleUtils.VERSION);
  }

  /**
   * The base client appends this to the root URL, and every REST_PATH below is relative to it, for
   * example "stores" resolves to the root URL followed by businessApi/v2/stores.
   */
  private static final String DEFAULT_SERVICE_PATH = "businessApi/v2/";

  /**
   * Package-private, so instances here come from ApiClientBuilder.build().
   */
  ApiClient(ApiClientBuilder builder) {
    super(builder);
  }


  /**
   * Only delegates to the base class; setup added here would reach every request, because each
   * factory method calls initialize before returning.
   */
  @Override
  protected void initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest<?> httpClientRequest)
      throws java.io.IOException {
    super.initialize(httpClientRequest);
  }

  /**
   * Creates and initializes a "claimPromotion" request.
   */
  public ClaimPromotionRequest claimPromotion(String promotionID) throws java.io.IOException {
    ClaimPromotionRequest result = new ClaimPromotionRequest(promotionID);
    // initialize applies the client's request initializer, if one was configured, before the
    // caller can modify or execute the request.
    initialize(result);
    return result;
  }

  /**
   * POST with null content, so promotionID is sent as a query parameter rather than in a body; the
   * reply is parsed into MembershipResponse.
   */
  public class ClaimPromotionRequest extends BusinessApiRequest<app.loyalty.MembershipResponse> {

    private static final String REST_PATH = "claimPromotion";

    protected ClaimPromotionRequest(String promotionID) {
      super(ApiClient.this, "POST", REST_PATH, null, app.loyalty.MembershipResponse.class);
      // checkNotNull throws NullPointerException with this message, so a null id fails at
      // construction, before initialize runs.
      this.promotionID = com.google.api.client.util.Preconditions.checkNotNull(promotionID, "Required parameter promotionID must be specified.");
    }

    /**
     * Covariant override so chained set calls keep the concrete request type; set adds an
     * arbitrary URL parameter by name, beyond the declared fields.
     */
    @Override
    public ClaimPromotionRequest set(String parameterName, Object value) {
      return (ClaimPromotionRequest) super.set(parameterName, value);
    }

    @Key
    private String promotionID;

  }

  /**
   * Creates and initializes a "facebookSearch" request.
   */
  public FacebookSearchRequest facebookSearch(String userInput) throws java.io.IOException {
    FacebookSearchRequest result = new FacebookSearchRequest(userInput);
    initialize(result);
    return result;
  }

  public class FacebookSearchRequest extends BusinessApiRequest<app.loyalty.BusinessSearchResult> {

    private static final String REST_PATH = "facebookSearch";

    /**
     * Only userInput is required; latitude and longitude start null and are left out of the query
     * unless their setters are called.
     */
    protected FacebookSearchRequest(String userInput) {
      super(ApiClient.this, "GET", REST_PATH, null, app.loyalty.BusinessSearchResult.class);
      this.userInput = com.google.api.client.util.Preconditions.checkNotNull(userInput, "Required parameter userInput must be specified.");
    }

    @Override
    public FacebookSearchRequest set(String parameterName, Object value) {
      return (FacebookSearchRequest) super.set(parameterName, value);
    }

    @Key
    private String userInput;

    @Key
    private String latitude;

    /**
     * Fluent setter returning this, so coordinates can be chained onto the factory call before
     * execute.
     */
    public FacebookSearchRequest setLatitude(String latitude) {
      this.latitude = latitude;
      return this;
    }

    @Key
    private String longitude;

    public FacebookSearchRequest setLongitude(String longitude) {
      this.longitude = longitude;
      return this;
    }

  }

  /**
   * Creates and initializes a request for the businesses of a group, one page at a time.
   */
  public BusinessWithDistanceByGroupRequest businessWithDistanceByGroup(Long groupKey, Integer page) throws java.io.IOException {
    BusinessWithDistanceByGroupRequest result = new BusinessWithDistanceByGroupRequest(groupKey, page);
    initialize(result);
    return result;
  }

  public class BusinessWithDistanceByGroupRequest extends BusinessApiRequest<app.loyalty.BusinessListResponse> {

    /**
     * The placeholders are filled from the fields of the same name; for example, groupKey 7 and
     * page 2 give businesswithdistancev2collection/7/2, with nothing left for the query string.
     */
    private static final String REST_PATH = "businesswithdistancev2collection/{groupKey}/{page}";

    protected BusinessWithDistanceByGroupRequest(Long groupKey, Integer page) {
      super(ApiClient.this, "GET", REST_PATH, null, app.loyalty.BusinessListResponse.class);
      this.groupKey = com.google.api.client.util.Preconditions.checkNotNull(groupKey, "Required parameter groupKey must be specified.");
      this.page = com.google.api.client.util.Preconditions.checkNotNull(page, "Required parameter page must be specified.");
    }

    @Override
    public BusinessWithDistanceByGroupRequest set(String parameterName, Object value) {
      return (BusinessWithDistanceByGroupRequest) super.set(parameterName, value);
    }

    @Key
    private Long groupKey;

    @Key
    private Integer page;

  }

  /**
   * Creates and initializes a "membershipRewardPointsQRByBusiness" request.
   */
  public MembershipRewardPointsByBusinessRequest membershipRewardPointsByBusiness(Long businessID) throws java.io.IOException {
    MembershipRewardPointsByBusinessRequest result = new MembershipRewardPointsByBusinessRequest(businessID);
    initialize(result);
    return result;
  }

  /**
   * A GET for reward points, with businessID sent as a query parameter; the reply is parsed into
   * RewardListResponse.
   */
  public class MembershipRewardPointsByBusinessRequest extends BusinessApiRequest<app.loyalty.RewardListResponse> {

    private static final String REST_PATH = "membershipRewardPointsQRByBusiness";

    protected MembershipRewardPointsByBusinessRequest(Long businessID) {
      super(ApiClient.this, "GET", REST_PATH, null, app.loyalty.RewardListResponse.class);
      this.businessID = com.google.api.client.util.Preconditions.checkNotNull(businessID, "Required parameter businessID must be specified.");
    }

    @Override
    public MembershipRewardPointsByBusinessRequest set(String parameterName, Object value) {
      return (MembershipRewardPointsByBusinessRequest) super.set(parameterName, value);
    }

    @Key
    private Long businessID;

  }

  /**
   * Creates and initializes a "membershipRewardPointsQRByLastSynced" request.
   */
  public MembershipRewardPointsBySyncedRequest membershipRewardPointsBySynced(Long lastSyncedId, Long lastSyncedUpdateDate) throws java.io.IOException {
    MembershipRewardPointsBySyncedRequest result = new MembershipRewardPointsBySyncedRequest(lastSyncedId, lastSyncedUpdateDate);
    initialize(result);
    return result;
  }

  public class MembershipRewardPointsBySyncedRequest extends BusinessApiRequest<app.loyalty.RewardListResponse> {

    private static final String REST_PATH = "membershipRewardPointsQRByLastSynced";

    /**
     * Both sync markers are required, and they are checked in argument order, so a null
     * lastSyncedId is reported even when both are null.
     */
    protected MembershipRewardPointsBySyncedRequest(Long lastSyncedId, Long lastSyncedUpdateDate) {
      super(ApiClient.this, "GET", REST_PATH, null, app.loyalty.RewardListResponse.class);
      this.lastSyncedId = com.google.api.client.util.Preconditions.checkNotNull(lastSyncedId, "Required parameter lastSyncedId must be specified.");
      this.lastSyncedUpdateDate = com.google.api.client.util.Preconditions.checkNotNull(lastSyncedUpdateDate, "Required parameter lastSyncedUpdateDate must be specified.");
    }

    @Override
    public MembershipRewardPointsBySyncedRequest set(String parameterName, Object value) {
      return (MembershipRewardPointsBySyncedRequest) super.set(parameterName, value);
    }

    @Key("last_synced_id")
    private Long lastSyncedId;

    @Key("last_synced_update_date")
    private Long lastSyncedUpdateDate;

  }

  /**
   * Creates and initializes a "saveBusinessInvite" request.
   */
  public SaveBusinessInviteRequest saveBusinessInvite(String facebookBusinessAddress, Long facebookBusinessID, String facebookBusinessName) throws java.io.IOException {
    SaveBusinessInviteRequest result = new SaveBusinessInviteRequest(facebookBusinessAddress, facebookBusinessID, facebookBusinessName);
    initialize(result);
    return result;
  }

  public class SaveBusinessInviteRequest extends BusinessApiRequest<app.loyalty.PassResult> {

    private static final String REST_PATH = "saveBusinessInvite";

    /**
     * A POST with three required values, all sent as query parameters since there is no content.
     * They are checked in declared order, so the first null argument is the one reported.
     */
    protected SaveBusinessInviteRequest(String facebookBusinessAddress, Long facebookBusinessID, String facebookBusinessName) {
      super(ApiClient.this, "POST", REST_PATH, null, app.loyalty.PassResult.class);
      this.facebookBusinessAddress = com.google.api.client.util.Preconditions.checkNotNull(facebookBusinessAddress, "Required parameter facebookBusinessAddress must be specified.");
      this.facebookBusinessID = com.google.api.client.util.Preconditions.checkNotNull(facebookBusinessID, "Required parameter facebookBusinessID must be specified.");
      this.facebookBusinessName = com.google.api.client.util.Preconditions.checkNotNull(facebookBusinessName, "Required parameter facebookBusinessName must be specified.");
    }

    @Override
    public SaveBusinessInviteRequest set(String parameterName, Object value) {
      return (SaveBusinessInviteRequest) super.set(parameterName, value);
    }

    @Key
    private String facebookBusinessAddress;

    @Key
    private Long facebookBusinessID;

    @Key
    private String facebookBusinessName;

  }

  /**
   * Creates and initializes a "stamps" request.
   */
  public StampsRequest stamps(Long businessID) throws java.io.IOException {
    StampsRequest result = new StampsRequest(businessID);
    initialize(result);
    return result;
  }

  public class StampsRequest extends BusinessApiRequest<app.loyalty.StampListResponse> {

    private static final String REST_PATH = "stamps";

    /**
     * Looks up stamps for one business; a null businessID fails here with NullPointerException.
     */
    protected StampsRequest(Long businessID) {
      super(ApiClient.this, "GET", REST_PATH, null, app.loyalty.StampListResponse.class);
      this.businessID = com.google.api.client.util.Preconditions.checkNotNull(businessID, "Required parameter businessID must be specified.");
    }

    @Override
    public StampsRequest set(String parameterName, Object value) {
      return (StampsRequest) super.set(parameterName, value);
    }

    @Key
    private Long businessID;

  }

  /**
   * Creates and initializes a "mapSearch" request.
   */
  public MapSearchRequest mapSearch(Integer category) throws java.io.IOException {
    MapSearchRequest result = new MapSearchRequest(category);
    initialize(result);
    return result;
  }

  public class MapSearchRequest extends BusinessApiRequest<app.loyalty.BusinessListResponse> {

    private static final String REST_PATH = "mapSearch";

    /**
     * category is required and sent as a query parameter; the result type matches the other
     * business list requests.
     */
    protected MapSearchRequest(Integer category) {
      super(ApiClient.this, "GET", REST_PATH, null, app.loyalty.BusinessListResponse.class);
      this.category = com.google.api.client.util.Preconditions.checkNotNull(category, "Required parameter category must be specified.");
    }

    @Override
    public MapSearchRequest set(String parameterName, Object value) {
      return (MapSearchRequest) super.set(parameterName, value);
    }

    @Key
    private Integer category;

  }

  /**
   * Creates and initializes a "stores" request.
   */
  public StoresRequest stores(Long businessID) throws java.io.IOException {
    StoresRequest result = new StoresRequest(businessID);
    initialize(result);
    return result;
  }

  public class StoresRequest extends BusinessApiRequest<app.loyalty.StoreListResponse> {

    private static final String REST_PATH = "stores";

    /**
     * Same shape as the stamps request, but a different path and a StoreListResponse result.
     */
    protected StoresRequest(Long businessID) {
      super(ApiClient.this, "GET", REST_PATH, null, app.loyalty.StoreListResponse.class);
      this.businessID = com.google.api.client.util.Preconditions.checkNotNull(businessID, "Required parameter businessID must be specified.");
    }

    @Override
    public StoresRequest set(String parameterName, Object value) {
      return (StoresRequest) super.set(parameterName, value);
    }

    @Key
    private Long businessID;

  }

  /**
   * Creates and initializes a request for businesses matching a filter and category, one page at a time.
   */
  public BusinessWithDistanceRequest businessWithDistance(String filter, Integer category, Integer page) throws java.io.IOException {
    BusinessWithDistanceRequest result = new BusinessWithDistanceRequest(filter, category, page);
    initialize(result);
    return result;
  }

  public class BusinessWithDistanceRequest extends BusinessApiRequest<app.loyalty.BusinessListResponse> {

    /**
     * Three path placeholders filled in order; for example, filter "cafe", category 3 and page 0
     * give businesswithdistancev2collection/cafe/3/0.
     */
    private static final String REST_PATH = "businesswithdistancev2collection/{filter}/{category}/{page}";

    protected BusinessWithDistanceRequest(String filter, Integer category, Integer page) {
      super(ApiClient.this, "GET", REST_PATH, null, app.loyalty.BusinessListResponse.class);
      this.filter = com.google.api.client.util.Preconditions.checkNotNull(filter, "Required parameter filter must be specified.");
      this.category = com.google.api.client.util.Preconditions.checkNotNull(category, "Required parameter category must be specified.");
      this.page = com.google.api.client.util.Preconditions.checkNotNull(page, "Required parameter page must be specified.");
    }

    @Override
    public BusinessWithDistanceRequest set(String parameterName, Object value) {
      return (BusinessWithDistanceRequest) super.set(parameterName, value);
    }

    @Key
    private String filter;

    @Key
    private Integer category;

    @Key
    private Integer page;

  }

  /**
   * Creates and initializes a request for businesses around a location that match a filter and
   * category, one page at a time.
   */
  public BusinessWithDistanceByLocationRequest businessWithDistanceByLocation(Double latitude, Double longitude, String filter, Integer category, Integer page) throws java.io.IOException {
    BusinessWithDistanceByLocationRequest result = new BusinessWithDistanceByLocationRequest(latitude, longitude, filter, category, page);
    initialize(result);
    return result;
  }

  public class BusinessWithDistanceByLocationRequest extends BusinessApiRequest<app.loyalty.BusinessListResponse> {

    /**
     * Five path placeholders; the Double values are written with their string form, so latitude
     * 1.5, longitude 2.0, filter "all", category 0 and page 1 give
     * businesswithdistancev2collection/1.5/2.0/all/0/1.
     */
    private static final String REST_PATH = "businesswithdistancev2collection/{latitude}/{longitude}/{filter}/{category}/{page}";

    /**
     * Every path value is required, since a missing one would leave a gap in the path; each is
     * null-checked in argument order.
     */
    protected BusinessWithDistanceByLocationRequest(Double latitude, Double longitude, String filter, Integer category, Integer page) {
      super(ApiClient.this, "GET", REST_PATH, null, app.loyalty.BusinessListResponse.class);
      this.latitude = com.google.api.client.util.Preconditions.checkNotNull(latitude, "Required parameter latitude must be specified.");
      this.longitude = com.google.api.client.util.Preconditions.checkNotNull(longitude, "Required parameter longitude must be specified.");
      this.filter = com.google.api.client.util.Preconditions.checkNotNull(filter, "Required parameter filter must be specified.");
      this.category = com.google.api.client.util.Preconditions.checkNotNull(category, "Required parameter category must be specified.");
      this.page = com.google.api.client.util.Preconditions.checkNotNull(page, "Required parameter page must be specified.");
    }

    @Override
    public BusinessWithDistanceByLocationRequest set(String parameterName, Object value) {
      return (BusinessWithDistanceByLocationRequest) super.set(parameterName, value);
    }

    @Key
    private Double latitude;

    @Key
    private Double longitude;

    @Key
    private String filter;

    @Key
    private Integer category;

    @Key
    private Integer page;

  }

  /**
   * Builder for {@link ApiClient}.
   */
  public static final class ApiClientBuilder extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder {

    /**
     * The root URL comes from the static rootUrl of BackendSettings, read when the builder is
     * created. The service path is DEFAULT_SERVICE_PATH. The final false turns off the legacy data
     * wrapper, so replies parse straight into the response classes.
     */
    public ApiClientBuilder(com.google.api.client.http.HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory,
        com.google.api.client.http.HttpRequestInitializer httpRequestInitializer) {
      super(
          transport,
          jsonFactory,
          com.telsarel.telsarel.utilities.BackendSettings.rootUrl,
          DEFAULT_SERVICE_PATH,
          httpRequestInitializer,
          false);
      // Sets the batch path after the base constructor, so batch requests target "batch" unless
      // the caller changes it later.
      setBatchPath("batch");
    }

    /** Builds a new instance of {@link ApiClient}. */
    @Override
    public ApiClient build() {
      // Passes this builder to the package-private constructor; settings changed after build() do
      // not reach the returned client.
      return new ApiClient(this);
    }

    /**
     * Covariant overrides keep the builder's own type, so chained calls can end in build() without
     * a cast.
     */
    @Override
    public ApiClientBuilder setRootUrl(String rootUrl) {
      return (ApiClientBuilder) super.setRootUrl(rootUrl);
    }

    @Override
    public ApiClientBuilder setServicePath(String servicePath) {
      return (ApiClientBuilder) super.setServicePath(servicePath);
    }

    public ApiClientBuilder setBatchPath(String batchPath) {
      return (ApiClientBuilder) super.setBatchPath(batchPath);
    }
  }
}
