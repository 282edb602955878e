// Stand-in for the help-desk server's framework: archives made by running the 7z program (p7zip-full).
package com.zoho.mickey.utils.archive;

import java.nio.file.Path;

/** One 7z archive to write: what goes in, where, and how. */
public class SevenZipCompress {

    public enum Method {
        LZMA2("lzma2");

        final String switchValue;

        Method(String switchValue) {
            this.switchValue = switchValue;
        }
    }

    public enum Level {
        Fast(3);

        final int switchValue;

        Level(int switchValue) {
            this.switchValue = switchValue;
        }
    }

    final Path archiveFile;
    final Path baseDirectory;
    final BaseDirInclusion baseDirInclusion;
    final Method method;
    final Level level;
    final boolean encryptHeader;
    final String password;

    private SevenZipCompress(Builder b) {
        archiveFile = b.archiveFile;
        baseDirectory = b.baseDirectory;
        baseDirInclusion = b.baseDirInclusion;
        method = b.method;
        level = b.level;
        encryptHeader = b.encryptHeader;
        password = b.password;
    }

    public static class Builder {
        private Path archiveFile;
        private Path baseDirectory;
        private BaseDirInclusion baseDirInclusion = BaseDirInclusion.ONLY_FILES;
        private Method method = Method.LZMA2;
        private Level level = Level.Fast;
        private boolean encryptHeader;
        private String password;

        public Builder archiveFile(Path archiveFile) {
            this.archiveFile = archiveFile;
            return this;
        }

        public Builder baseDirectory(Path baseDirectory) {
            this.baseDirectory = baseDirectory;
            return this;
        }

        public Builder baseDirInclusion(BaseDirInclusion baseDirInclusion) {
            this.baseDirInclusion = baseDirInclusion;
            return this;
        }

        public Builder method(Method method) {
            this.method = method;
            return this;
        }

        public Builder level(Level level) {
            this.level = level;
            return this;
        }

        public Builder encryptHeader(boolean encryptHeader) {
            this.encryptHeader = encryptHeader;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public SevenZipCompress build() {
            if (archiveFile == null || baseDirectory == null) {
                throw new IllegalStateException("archiveFile and baseDirectory are required");
            }
            return new SevenZipCompress(this);
        }
    }
}
