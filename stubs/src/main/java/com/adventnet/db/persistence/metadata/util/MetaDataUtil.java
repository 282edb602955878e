// Stand-in for the help-desk server's persistence framework: edits the loaded data dictionaries.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.persistence.SchemaBrowserUtil;

public class MetaDataUtil {

    /** Forgets the table's definition in whichever loaded module holds it. */
    public static void removeTableDefinition(String tableName) throws Exception {
        for (DataDictionary dd : SchemaBrowserUtil.getDataDictionaries()) {
            dd.removeTableDefinition(tableName);
        }
    }
}
