/*
 * Fixed mapping that fills the link row's sbillid with the bill-id column of the source row.
 */
package kd.bos.service.botp.convert.mapping;

import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.getvaluemode.GetSourceFieldValue;

// 关联行的源单单据 ID（sbillid）：源单行所属单据的内码
public class MappingSBillId extends AbstractLinkMapping {

    public MappingSBillId() {
        super("sbillid", new GetSourceFieldValue(LinkEntityMap.BILL_ID, null));
    }
}
