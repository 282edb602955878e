// Stand-in for the help-desk server: the persistence beans the tools use (read-only and
// without notification), backed by the framework's DataAccess.
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class SDPersistenceBeanUtil {

    public static final Bean ALL_PORTAL_READONLY_PERSISTENCE = new Bean(true);
    public static final Bean ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION = new Bean(false);

    public static class Bean {

        private final boolean readOnly;

        Bean(boolean readOnly) {
            this.readOnly = readOnly;
        }

        public DataObject get(String tableName, Criteria criteria) throws Exception {
            return DataAccess.get(tableName, criteria);
        }

        public int delete(DeleteQuery query) throws Exception {
            if (readOnly) {
                throw new UnsupportedOperationException("Read-only persistence cannot delete from " + query.getTableName());
            }
            return DataAccess.delete(query);
        }
    }
}
