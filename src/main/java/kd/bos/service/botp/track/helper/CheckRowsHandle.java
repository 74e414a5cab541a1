/*
 * Blocks a write-back when the linked entry rows in the data entities exceed a row limit.
 * checkMoreThanRows parses the entities against the target sub-main type, then for each link-set
 * item counts the rows of that item's link entity and throws when a count exceeds the limit. Both
 * the limit and a switch that disables the check come from custom parameters.
 */
package kd.bos.service.botp.track.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.util.botp.CustomParamsUtil;

public class CheckRowsHandle {

	private static Log log=LogFactory.getLog(CheckRowsHandle.class);

	/**
	 * Default limit, used when the custom parameter is empty or not numeric.
	 */
	public static final int BOTP_WRITEBACK_MAX_NUM = 100000;

	public static void checkMoreThanRows(BFTrackerContext trackerContext,DynamicObject[] dataEntities) {
		if(isOff()) {
			return;
		}
		// Null or empty input has nothing to count.
		if(dataEntities==null || dataEntities.length==0) {
			return;
		}
		ExtendedDataEntitySet extDataSet=new ExtendedDataEntitySet();
		extDataSet.Parse(dataEntities, trackerContext.getTargetSubMainType());

		for(LinkSetItemElement linkSetItem : trackerContext.getLinkSet().getItems()) {
			compareRows(linkSetItem, extDataSet);
		}
		
	}
	
	private static int getBillRows(LinkSetItemElement linkSetItem,ExtendedDataEntitySet extDataSet) {
		int rows=0;

		try {
			ExtendedDataEntity[] extEntityRows = extDataSet.FindByEntityKey(linkSetItem.getLinkEntityKey());
			
			if (extEntityRows != null && extEntityRows.length > 0) {
				rows=extEntityRows.length;
			}
		} catch (Exception e) {
			log.error(e);
		}
		
		return rows;
	}
	
	private static void compareRows(LinkSetItemElement linkSetItem,ExtendedDataEntitySet extDataSet) {
		int rows=getBillRows(linkSetItem,extDataSet);
		int maxNum= getMaxNum();
		// Equality passes: with the default limit, 100000 rows pass and 100001 throw.
		if(rows>maxNum) {
			throw new KDBizException(String.format(ResManager.loadKDString("处理的关联分录行(%1$s)行超过了系统处理能力(%2$s)行，请分批执行。",
					"CheckBillRowsAction_0", "bos-mservice-botp", new Object[0]), rows, maxNum));
		}
	}
	
	private static int getMaxNum() {
		int maxNum=BOTP_WRITEBACK_MAX_NUM;
		String maxNumStr= CustomParamsUtil.getCustomParamsParamByKey("KEY_BOTP_WRITEBACK_MAX_COUNT");
		if(StringUtils.isNotEmpty(maxNumStr) && StringUtils.isNumeric(maxNumStr)) {
			maxNum=Integer.parseInt(maxNumStr);
		}
		
		return maxNum;
	}
	
	private static boolean isOff() {
		boolean off=false;
		String offStr= CustomParamsUtil.getCustomParamsParamByKey("KEY_BOTP_WRITEBACK_MAX_COUNT_OFF");
		try {
			// Boolean.parseBoolean is true only for "true" in any letter case; null or any other
			// text gives false, so the check stays on unless switched off.
			off=Boolean.parseBoolean(offStr);
		} catch (Exception e) {
			log.error(e);
		}
		return off;
		
	}
}
