/*
 * Builds server models with generic set(key, value) calls, maps them with EntityMapper, and saves
 * them through MembershipDatabase. The rows are then read back the way the app's screens read
 * them. It covers a membership with a nested business and reward, a store owned by a business, and
 * a referral voucher, and checks the defaults the mapper fills in for fields the server left out.
 */
package app.mapper;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.api.model.BusinessSummary;
import app.api.model.MembershipDetails;
import app.api.model.Reward;
import app.api.model.Voucher;
import app.data.MembershipDatabase;
import app.data.StampCard;
import app.loyalty.BusinessSettings;
import app.loyalty.StoreEntity;

/** Server models saved the way the sync and the join screens save them. */
@RunWith(RobolectricTestRunner.class)
public class EntityMapperTest {

    @Test
    public void serverModelsBecomeRowsCallersRead() {
        BusinessSummary business = new BusinessSummary();
        business.set("id", 42L);
        business.set("name", "Bakery");
        business.set("numberOfStampsOnCard", 10);
        Reward reward = new Reward();
        reward.set("id", 9L);
        reward.set("description", "free bread");
        business.set("membershipRewardStamps", reward);
        MembershipDetails membership = new MembershipDetails();
        membership.set("type", "Stamps_QR");
        membership.set("endUserID", "u");
        membership.set("updateDate", 5L);
        membership.set("rewardsBalance", 1);
        membership.set("businessDTO", business);
        // The mapper's second argument becomes the card's local synced status, which reads back as
        // 1.
        MembershipDatabase.saveMembership(EntityMapper.toStampCardFromDetails(membership, 1));

        // The card is found by endUserID "u" and the nested business's id 42. The business's name,
        // stamp count and reward are copied flat onto the card.
        StampCard card = MembershipDatabase.getMembership("u", 42L);
        assertEquals("Bakery", card.getBusinessName());
        assertEquals(Integer.valueOf(10), card.getBusinessNumberOfStampsOnCard());
        assertEquals(Long.valueOf(9), card.getBusinessMembershipRewardStampsId());
        assertEquals("free bread", card.getBusinessMembershipRewardStampsDescription());
        // no reward of the member's own: id 0 and no text; no stamp frequency: -1, any time
        assertEquals(Long.valueOf(0), card.getMembershipRewardStampsId());
        assertEquals("", card.getMembershipRewardStampsDescription());
        assertEquals(Long.valueOf(-1), card.getBusinessStampFrequency());
        assertEquals(Integer.valueOf(1), card.getLocalSyncedStatus());

        BusinessSettings owner = new BusinessSettings();
        owner.set("id", 42L);
        StoreEntity store = new StoreEntity();
        store.set("id", 3L);
        store.set("businessDTO", owner);
        store.set("name", "Main street");
        store.set("updateDate", 5L);
        store.set("facebookPostUrl", "bakery.page");
        // The store id is passed alongside the mapped store. The business key comes from the
        // nested owner's id 42, and facebookPostUrl reads back as the Facebook page id.
        MembershipDatabase.saveStore(EntityMapper.toStoreFromEntity(store), store.getId());
        assertEquals("bakery.page", MembershipDatabase.getStores(42L).get(0).getFacebookPageId());

        // a referral voucher belongs to the referrer's membership
        app.api.model.Business referred = new app.api.model.Business();
        referred.set("id", 42L);
        referred.set("name", "Bakery");
        app.api.model.Membership referrer = new app.api.model.Membership();
        referrer.set("endUserID", "u");
        referrer.set("businessDTO", referred);
        Voucher voucher = new Voucher();
        voucher.set("id", 77L);
        voucher.set("type", "Referral_QR");
        voucher.set("referrerMembership", referrer);
        voucher.set("membershipRewardReferral", reward);
        voucher.set("voucherCode", "REF1");
        // The voucher takes its user and business from referrerMembership, so it is listed under
        // "u" and 42. Its description comes from membershipRewardReferral, seen at column 6, with
        // the server id 77 at column 1.
        MembershipDatabase.saveRewardReceived(EntityMapper.toRewardReceivedFromVoucher(voucher));
        Cursor vouchers = MembershipDatabase.getRewardsReceived("u", 42L);
        vouchers.moveToFirst();
        assertEquals(77, vouchers.getLong(1));
        assertEquals("free bread", vouchers.getString(6));
        assertEquals("REF1", vouchers.getString(vouchers.getColumnIndexOrThrow("voucher_code")));
        vouchers.close();
    }
}
