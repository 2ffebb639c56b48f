/*
 * Splits the id list into consecutive subList windows, so 450 ids become calls of 200, 200 and 50,
 * and sends each window through the session's binding. Results are matched to ids by position. A
 * failed row logs only its first error message and does not stop the remaining chunks.
 */
package com.welvaza.sfdc.partner;

import java.util.List;

import com.sforce.soap.partner.DeleteResult;
import com.sforce.ws.ConnectionException;

import user.CustomException;
import user.debug;

// Deletes records by id over the partner API, 200 at a time; failed rows are traced.
public class SObjectDeleteHelper {
	private static final int MAX_IDS_PER_CALL = 200;

	public void delete(Session session, List<String> ids) throws ConnectionException, CustomException {
		for (int start = 0; start < ids.size(); start += MAX_IDS_PER_CALL) {
			List<String> chunk = ids.subList(start, Math.min(start + MAX_IDS_PER_CALL, ids.size()));
			DeleteResult[] results = session.getBinding().delete(chunk.toArray(new String[0]));
			for (int i = 0; i < results.length; i++) {
				if (!results[i].isSuccess())
					debug.trace("Delete of " + chunk.get(i) + " failed: " + results[i].getErrors()[0].getMessage());
			}
		}
	}
}
