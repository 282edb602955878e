// Stand-in for the help-desk server: the translation resources an installation can customise.
package com.calvodex.servicedesk.i18n;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;

public enum I18NResource {

    SERVER("ApplicationResources"), // No I18N
    CLIENT("JSResources"); // No I18N

    private final String baseName;

    I18NResource(String baseName) {
        this.baseName = baseName;
    }

    /**
     * Deletes this resource's custom translations, <root>/custom/i18n/<baseName>*.properties.
     * Returns how many files were deleted.
     */
    public int deleteCustomI18nFiles() {
        String root = SDDataManager.getInstance().getRootDir();
        File[] files = new File(root + "custom" + File.separator + "i18n").listFiles(); // No I18N
        int deleted = 0;
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (file.isFile() && name.startsWith(baseName) && name.endsWith(".properties") && file.delete()) { // No I18N
                    deleted++;
                }
            }
        }
        return deleted;
    }
}
