/*
 * Builds HTTP requests for a membership service on top of the Google API client library.
 * MembershipApiBuilder fixes the transport, the JSON factory, the root URL from BackendSettings
 * and the membershipApi/v2/ service path. Each factory method on the built client creates one
 * inner request object, passes it through initialize and returns it unsent. Each request class
 * holds its call parameters as @Key fields, picks its HTTP verb, relative path and response type,
 * and rejects missing required arguments in its constructor. Callers add optional values with the
 * returned request's setters or set(name, value), then send it themselves.
 */
package api;

import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;
import com.google.api.client.util.Preconditions;

import java.io.IOException;

import app.api.model.ClientInfo;
import app.api.model.CustomFieldList;
import app.api.model.IntegerValue;
import app.api.model.MembershipDetails;
import app.api.model.MembershipDetailsList;
import app.api.model.MembershipResponse;
import app.api.model.QuestionList;
import app.api.model.StampCalibrationList;
import app.api.model.Voucher;
import app.api.model.VoucherList;
import app.loyalty.StoreListResponse;

public class MembershipApi extends AbstractGoogleJsonClient {
   /**
    * Both arguments fill path segments, and a null for either makes the request constructor throw
    * NullPointerException before initialize runs, so nothing is returned. The optional
    * onlyMandatory and privateKey are added afterwards on the returned request.
    */
   public MembershipApi.AddOrReactivateMembershipRequest addOrReactivateMembership(Long business, Integer notificationsLimit) throws IOException {
      MembershipApi.AddOrReactivateMembershipRequest result = new MembershipApi.AddOrReactivateMembershipRequest(business, notificationsLimit);
      this.initialize(result);
      return result;
   }

   /**
    * businessID is required. The request posts to feedbackPoints with no body and parses a
    * QuestionList.
    */
   public MembershipApi.FeedbackPointsRequest feedbackPoints(Long businessID) throws IOException {
      MembershipApi.FeedbackPointsRequest result = new MembershipApi.FeedbackPointsRequest(businessID);
      this.initialize(result);
      return result;
   }

   /**
    * Same shape as feedbackPoints, but posts to feedbackStamps.
    */
   public MembershipApi.FeedbackStampsRequest feedbackStamps(Long businessID) throws IOException {
      MembershipApi.FeedbackStampsRequest result = new MembershipApi.FeedbackStampsRequest(businessID);
      this.initialize(result);
      return result;
   }

   /**
    * Both values are required, and a null senderUserID String is rejected just like a null Long.
    */
   public MembershipApi.ReferralRequest referral(Long businessKey, String senderUserID) throws IOException {
      MembershipApi.ReferralRequest result = new MembershipApi.ReferralRequest(businessKey, senderUserID);
      this.initialize(result);
      return result;
   }

   /**
    * content is the only request body any factory here passes on. The two IDs are required, and
    * storeKey can be added later with setStoreKey.
    */
   public MembershipApi.ClaimMembershipRewardRequest claimMembershipReward(Long businessID, Long rewardReceivedID, ClientInfo content) throws IOException {
      MembershipApi.ClaimMembershipRewardRequest result = new MembershipApi.ClaimMembershipRewardRequest(businessID, rewardReceivedID, content);
      this.initialize(result);
      return result;
   }

   public MembershipApi.CreatePointSystemRewardReceivedRequest createPointSystemRewardReceived(Long businessID, Long membershipRewardID) throws IOException {
      MembershipApi.CreatePointSystemRewardReceivedRequest result = new MembershipApi.CreatePointSystemRewardReceivedRequest(businessID, membershipRewardID);
      this.initialize(result);
      return result;
   }

   /**
    * This is the only factory that issues DELETE. businessID fills the {businessID} segment of
    * membership/{businessID}.
    */
   public MembershipApi.DeleteMembershipRequest deleteMembership(Long businessID) throws IOException {
      MembershipApi.DeleteMembershipRequest result = new MembershipApi.DeleteMembershipRequest(businessID);
      this.initialize(result);
      return result;
   }

   /**
    * Takes no arguments, so nothing is checked up front. business is set with setBusiness, and
    * onlyMandatory only through set("onlyMandatory", value).
    */
   public MembershipApi.PersonalDataRequestsRequest listPersonalDataRequests() throws IOException {
      MembershipApi.PersonalDataRequestsRequest result = new MembershipApi.PersonalDataRequestsRequest();
      this.initialize(result);
      return result;
   }

   /**
    * Both values are sync cursors and both are required, so even a first sync must pass explicit
    * starting values instead of null.
    */
   public MembershipApi.GetMembershipRewardsRequest getMembershipRewards(Long lastSyncedID, Long lastSyncedUpdateDate) throws IOException {
      MembershipApi.GetMembershipRewardsRequest result = new MembershipApi.GetMembershipRewardsRequest(lastSyncedID, lastSyncedUpdateDate);
      this.initialize(result);
      return result;
   }

   public MembershipApi.StampsRequest listStamps(Long lastSyncedStampID, Long lastSyncedUpdateDate) throws IOException {
      MembershipApi.StampsRequest result = new MembershipApi.StampsRequest(lastSyncedStampID, lastSyncedUpdateDate);
      this.initialize(result);
      return result;
   }

   public MembershipApi.StoresRequest listStores(Long lastSyncedStoreId, Long lastSyncedUpdateDate) throws IOException {
      MembershipApi.StoresRequest result = new MembershipApi.StoresRequest(lastSyncedStoreId, lastSyncedUpdateDate);
      this.initialize(result);
      return result;
   }

   /**
    * Argument order here is update date first, then membership id, the reverse of the other sync
    * factories. Both values fill path segments.
    */
   public MembershipApi.MembershipDtoCollectionRequest listMembershipRewardsCollection(Long lastSyncedUpdateDate, Long lastSyncedMembershipId) throws IOException {
      MembershipApi.MembershipDtoCollectionRequest result = new MembershipApi.MembershipDtoCollectionRequest(lastSyncedUpdateDate, lastSyncedMembershipId);
      this.initialize(result);
      return result;
   }

   public MembershipApi.GetReferralMembershipRewardsRequest getReferralMembershipRewards(Long lastSyncedID, Long lastSyncedUpdateDate) throws IOException {
      MembershipApi.GetReferralMembershipRewardsRequest result = new MembershipApi.GetReferralMembershipRewardsRequest(lastSyncedID, lastSyncedUpdateDate);
      this.initialize(result);
      return result;
   }

   /**
    * Package-private, so outside package api a client can only come from
    * MembershipApiBuilder.build().
    */
   MembershipApi(MembershipApi.MembershipApiBuilder builder) {
      super(builder);
   }

   /**
    * Delegates unchanged to the parent, which applies any client request initializer set on the
    * builder. Every factory method calls it before returning a request.
    */
   @Override
   protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws IOException {
      super.initialize(httpClientRequest);
   }

   static {
      // Runs once when the class loads and fails class initialization unless the library's major
      // version is exactly 1 and its minor version is at least 15. For example, 1.25 passes, 1.14
      // fails, and 2.0 also fails because only major 1 is accepted.
      Preconditions.checkArgument(GoogleUtils.MAJOR_VERSION.intValue() == 1 && GoogleUtils.MINOR_VERSION.intValue() >= 15, "You are currently running with version %s of google-api-client. You need at least version 1.15 of google-api-client to run version 1.25.0 of the membershipApi library.", new Object[]{GoogleUtils.VERSION});
   }

   public static final class MembershipApiBuilder extends Builder {
      public MembershipApiBuilder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
         // The root URL is read from BackendSettings when the builder is constructed. The trailing
         // false turns off the library's legacy data-wrapper handling of responses.
         super(transport, jsonFactory, com.telsarel.telsarel.utilities.BackendSettings.rootUrl, "membershipApi/v2/", httpRequestInitializer, false);
         this.setBatchPath("batch");
      }

      public MembershipApi build() {
         return new MembershipApi(this);
      }

      /**
       * These overrides only narrow the return type, so chained calls stay on MembershipApiBuilder
       * and can end in build().
       */
      public MembershipApi.MembershipApiBuilder setBatchPath(String batchPath) {
         return (MembershipApi.MembershipApiBuilder)super.setBatchPath(batchPath);
      }

      @Override
      public MembershipApi.MembershipApiBuilder setRootUrl(String rootUrl) {
         return (MembershipApi.MembershipApiBuilder)super.setRootUrl(rootUrl);
      }

      @Override
      public MembershipApi.MembershipApiBuilder setServicePath(String servicePath) {
         return (MembershipApi.MembershipApiBuilder)super.setServicePath(servicePath);
      }
   }

   public class GetReferralMembershipRewardsRequest extends AbstractMembershipRequest<VoucherList> {
      @Key
      private Long lastSyncedID;
      @Key
      private Long lastSyncedUpdateDate;

      protected GetReferralMembershipRewardsRequest(Long lastSyncedID, Long lastSyncedUpdateDate) {
         // The path has no placeholders and the request no body, so both cursors go as query
         // parameters. The reply parses into VoucherList.
         super(MembershipApi.this, "GET", "get_referral_membership_rewards", null, VoucherList.class);
         this.lastSyncedID = Preconditions.checkNotNull(lastSyncedID, "Required parameter lastSyncedID must be specified.");
         this.lastSyncedUpdateDate = Preconditions.checkNotNull(lastSyncedUpdateDate, "Required parameter lastSyncedUpdateDate must be specified.");
      }

      @Override
      public MembershipApi.GetReferralMembershipRewardsRequest set(String parameterName, Object value) {
         return (MembershipApi.GetReferralMembershipRewardsRequest)super.set(parameterName, value);
      }
   }

   public class MembershipDtoCollectionRequest extends AbstractMembershipRequest<MembershipDetailsList> {
      /**
       * These explicit snake_case names must match the {last_synced_update_date} and
       * {last_synced_membership_id} placeholders in the path. If a name and its placeholder
       * differ, the value is no longer placed in the path.
       */
      @Key("last_synced_update_date")
      private Long lastSyncedUpdateDate;
      @Key("last_synced_membership_id")
      private Long lastSyncedMembershipId;

      protected MembershipDtoCollectionRequest(Long lastSyncedUpdateDate, Long lastSyncedMembershipId) {
         super(MembershipApi.this, "GET", "membershipdto_w_businessdto_w_membershiprewarddtocollection/{last_synced_update_date}/{last_synced_membership_id}", null, MembershipDetailsList.class);
         this.lastSyncedUpdateDate = Preconditions.checkNotNull(lastSyncedUpdateDate, "Required parameter lastSyncedUpdateDate must be specified.");
         this.lastSyncedMembershipId = Preconditions.checkNotNull(lastSyncedMembershipId, "Required parameter lastSyncedMembershipId must be specified.");
      }

      @Override
      public MembershipApi.MembershipDtoCollectionRequest set(String parameterName, Object value) {
         return (MembershipApi.MembershipDtoCollectionRequest)super.set(parameterName, value);
      }
   }

   public class StoresRequest extends AbstractMembershipRequest<StoreListResponse> {
      /**
       * Snake_case keys set the wire names here, unlike StampsRequest, which sends its field names
       * as they are.
       */
      @Key("last_synced_store_id")
      private Long lastSyncedStoreId;
      @Key("last_synced_update_date")
      private Long lastSyncedUpdateDate;

      protected StoresRequest(Long lastSyncedStoreId, Long lastSyncedUpdateDate) {
         super(MembershipApi.this, "GET", "stores", null, StoreListResponse.class);
         this.lastSyncedStoreId = Preconditions.checkNotNull(lastSyncedStoreId, "Required parameter lastSyncedStoreId must be specified.");
         this.lastSyncedUpdateDate = Preconditions.checkNotNull(lastSyncedUpdateDate, "Required parameter lastSyncedUpdateDate must be specified.");
      }

      @Override
      public MembershipApi.StoresRequest set(String parameterName, Object value) {
         return (MembershipApi.StoresRequest)super.set(parameterName, value);
      }
   }

   public class StampsRequest extends AbstractMembershipRequest<StampCalibrationList> {
      @Key
      private Long lastSyncedStampID;
      @Key
      private Long lastSyncedUpdateDate;

      protected StampsRequest(Long lastSyncedStampID, Long lastSyncedUpdateDate) {
         super(MembershipApi.this, "GET", "stamps", null, StampCalibrationList.class);
         this.lastSyncedStampID = Preconditions.checkNotNull(lastSyncedStampID, "Required parameter lastSyncedStampID must be specified.");
         this.lastSyncedUpdateDate = Preconditions.checkNotNull(lastSyncedUpdateDate, "Required parameter lastSyncedUpdateDate must be specified.");
      }

      @Override
      public MembershipApi.StampsRequest set(String parameterName, Object value) {
         return (MembershipApi.StampsRequest)super.set(parameterName, value);
      }
   }

   /**
    * Same parameters and VoucherList result as GetReferralMembershipRewardsRequest; only the path
    * differs.
    */
   public class GetMembershipRewardsRequest extends AbstractMembershipRequest<VoucherList> {
      @Key
      private Long lastSyncedID;
      @Key
      private Long lastSyncedUpdateDate;

      protected GetMembershipRewardsRequest(Long lastSyncedID, Long lastSyncedUpdateDate) {
         super(MembershipApi.this, "GET", "get_membership_rewards", null, VoucherList.class);
         this.lastSyncedID = Preconditions.checkNotNull(lastSyncedID, "Required parameter lastSyncedID must be specified.");
         this.lastSyncedUpdateDate = Preconditions.checkNotNull(lastSyncedUpdateDate, "Required parameter lastSyncedUpdateDate must be specified.");
      }

      @Override
      public MembershipApi.GetMembershipRewardsRequest set(String parameterName, Object value) {
         return (MembershipApi.GetMembershipRewardsRequest)super.set(parameterName, value);
      }
   }

   public class PersonalDataRequestsRequest extends AbstractMembershipRequest<CustomFieldList> {
      @Key
      private Long business;
      /**
       * There is no typed setter for this field; set("onlyMandatory", value) fills it through its
       * key.
       */
      @Key
      private Boolean onlyMandatory;

      protected PersonalDataRequestsRequest() {
         super(MembershipApi.this, "GET", "personaldatarequestdtocollection", null, CustomFieldList.class);
      }

      @Override
      public MembershipApi.PersonalDataRequestsRequest set(String parameterName, Object value) {
         return (MembershipApi.PersonalDataRequestsRequest)super.set(parameterName, value);
      }

      /**
       * Passing null clears business, so it is left out of the request.
       */
      public MembershipApi.PersonalDataRequestsRequest setBusiness(Long business) {
         this.business = business;
         return this;
      }
   }

   public class DeleteMembershipRequest extends AbstractMembershipRequest<MembershipDetails> {
      @Key
      private Long businessID;

      protected DeleteMembershipRequest(Long businessID) {
         // The reply is parsed as MembershipDetails.
         super(MembershipApi.this, "DELETE", "membership/{businessID}", null, MembershipDetails.class);
         this.businessID = Preconditions.checkNotNull(businessID, "Required parameter businessID must be specified.");
      }

      @Override
      public MembershipApi.DeleteMembershipRequest set(String parameterName, Object value) {
         return (MembershipApi.DeleteMembershipRequest)super.set(parameterName, value);
      }
   }

   public class CreatePointSystemRewardReceivedRequest extends AbstractMembershipRequest<Voucher> {
      @Key
      private Long businessID;
      @Key
      private Long membershipRewardID;

      protected CreatePointSystemRewardReceivedRequest(Long businessID, Long membershipRewardID) {
         // POST with null content, so both IDs travel as parameters rather than in a body.
         super(MembershipApi.this, "POST", "create_point_system_reward_received", null, Voucher.class);
         this.businessID = Preconditions.checkNotNull(businessID, "Required parameter businessID must be specified.");
         this.membershipRewardID = Preconditions.checkNotNull(membershipRewardID, "Required parameter membershipRewardID must be specified.");
      }

      @Override
      public MembershipApi.CreatePointSystemRewardReceivedRequest set(String parameterName, Object value) {
         return (MembershipApi.CreatePointSystemRewardReceivedRequest)super.set(parameterName, value);
      }
   }

   public class ClaimMembershipRewardRequest extends AbstractMembershipRequest<IntegerValue> {
      /**
       * Optional and null unless setStoreKey is called. Only businessID and rewardReceivedID are
       * checked in the constructor.
       */
      @Key
      private Long storeKey;
      @Key
      private Long businessID;
      @Key
      private Long rewardReceivedID;

      protected ClaimMembershipRewardRequest(Long businessID, Long rewardReceivedID, ClientInfo content) {
         // content becomes the JSON body and is not null-checked here, unlike the two IDs.
         super(MembershipApi.this, "POST", "claim_membership_reward", content, IntegerValue.class);
         this.businessID = Preconditions.checkNotNull(businessID, "Required parameter businessID must be specified.");
         this.rewardReceivedID = Preconditions.checkNotNull(rewardReceivedID, "Required parameter rewardReceivedID must be specified.");
      }

      @Override
      public MembershipApi.ClaimMembershipRewardRequest set(String parameterName, Object value) {
         return (MembershipApi.ClaimMembershipRewardRequest)super.set(parameterName, value);
      }

      public MembershipApi.ClaimMembershipRewardRequest setStoreKey(Long storeKey) {
         this.storeKey = storeKey;
         return this;
      }
   }

   public class ReferralRequest extends AbstractMembershipRequest<Voucher> {
      @Key
      private Long businessKey;
      @Key
      private String senderUserID;

      protected ReferralRequest(Long businessKey, String senderUserID) {
         // A POST with no body, so both values go out as parameters. The reply parses into
         // Voucher.
         super(MembershipApi.this, "POST", "referral", null, Voucher.class);
         this.businessKey = Preconditions.checkNotNull(businessKey, "Required parameter businessKey must be specified.");
         this.senderUserID = Preconditions.checkNotNull(senderUserID, "Required parameter senderUserID must be specified.");
      }

      @Override
      public MembershipApi.ReferralRequest set(String parameterName, Object value) {
         return (MembershipApi.ReferralRequest)super.set(parameterName, value);
      }
   }

   public class FeedbackStampsRequest extends AbstractMembershipRequest<QuestionList> {
      @Key
      private Long businessID;

      protected FeedbackStampsRequest(Long businessID) {
         super(MembershipApi.this, "POST", "feedbackStamps", null, QuestionList.class);
         this.businessID = Preconditions.checkNotNull(businessID, "Required parameter businessID must be specified.");
      }

      @Override
      public MembershipApi.FeedbackStampsRequest set(String parameterName, Object value) {
         return (MembershipApi.FeedbackStampsRequest)super.set(parameterName, value);
      }
   }

   /**
    * Identical to FeedbackStampsRequest except for the feedbackPoints path.
    */
   public class FeedbackPointsRequest extends AbstractMembershipRequest<QuestionList> {
      @Key
      private Long businessID;

      protected FeedbackPointsRequest(Long businessID) {
         super(MembershipApi.this, "POST", "feedbackPoints", null, QuestionList.class);
         this.businessID = Preconditions.checkNotNull(businessID, "Required parameter businessID must be specified.");
      }

      @Override
      public MembershipApi.FeedbackPointsRequest set(String parameterName, Object value) {
         return (MembershipApi.FeedbackPointsRequest)super.set(parameterName, value);
      }
   }

   public class AddOrReactivateMembershipRequest extends AbstractMembershipRequest<MembershipResponse> {
      /**
       * onlyMandatory and privateKey are optional and stay out of the URL while null. business and
       * notificationsLimit are required and fill the path.
       */
      @Key
      private Boolean onlyMandatory;
      @Key
      private String privateKey;
      @Key
      private Long business;
      @Key
      private Integer notificationsLimit;

      protected AddOrReactivateMembershipRequest(Long business, Integer notificationsLimit) {
         // The {business} and {notificationsLimit} placeholders name the two required @Key fields,
         // so their values become path segments.
         super(MembershipApi.this, "POST", "addOrReactivateMembership/{business}/{notificationsLimit}", null, MembershipResponse.class);
         this.business = Preconditions.checkNotNull(business, "Required parameter business must be specified.");
         this.notificationsLimit = Preconditions.checkNotNull(notificationsLimit, "Required parameter notificationsLimit must be specified.");
      }

      @Override
      public MembershipApi.AddOrReactivateMembershipRequest set(String parameterName, Object value) {
         return (MembershipApi.AddOrReactivateMembershipRequest)super.set(parameterName, value);
      }

      public MembershipApi.AddOrReactivateMembershipRequest setOnlyMandatory(Boolean onlyMandatory) {
         this.onlyMandatory = onlyMandatory;
         return this;
      }

      public MembershipApi.AddOrReactivateMembershipRequest setPrivateKey(String privateKey) {
         this.privateKey = privateKey;
         return this;
      }
   }
}
