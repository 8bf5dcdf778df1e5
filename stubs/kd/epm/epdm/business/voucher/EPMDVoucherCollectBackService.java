// Plain stand-in of the post-collection steps: processing of collected vouchers.
package kd.epm.epdm.business.voucher;

public class EPMDVoucherCollectBackService {

    public void afterCollect() {
        throw new UnsupportedOperationException();
    }
}
