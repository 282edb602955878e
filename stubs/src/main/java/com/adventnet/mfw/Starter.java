// Stand-in for the help-desk server's start. Without arguments it is the first start of an
// installation: when TableDetails is missing it creates every table of conf/data-dictionary.xml
// with its metadata rows, then runs conf/seed.sql.
package com.adventnet.mfw;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.security.VulnerabilityUtil;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Starter {

    public static void main(String[] args) throws Exception {
        if (args == null || args.length == 0) {
            firstStart();
            return;
        }
        if (args.length == 3 && "DBMigration".equals(args[0])) {
            System.exit(DBMigration.migrate(args[1], args[2]));
        }
        throw new IllegalArgumentException("Unknown start arguments " + Arrays.toString(args));
    }

    private static void firstStart() throws Exception {
        String confDir = SDDataManager.getInstance().getConfDir();
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement stmt = con.createStatement()) {
            try {
                stmt.executeQuery("SELECT 1 FROM TableDetails WHERE 1 = 0").close();
                return;
            } catch (SQLException missing) {
                // not created yet
            }
        }
        List<TableDefinition> tables = readDataDictionary(new File(confDir, "data-dictionary.xml"));
        int statements = 0;
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement stmt = con.createStatement()) {
            // the metadata tables first, so that every table (theirs included) can be recorded in them
            for (TableDefinition td : tables) {
                if ("Persistence".equals(td.getModuleName())) {
                    RelationalAPI.getInstance().createTable(con, td);
                }
            }
            for (TableDefinition td : tables) {
                if ("Persistence".equals(td.getModuleName())) {
                    DataAccess.addTableMetaData(con, td.getModuleName(), td);
                } else {
                    DataAccess.createTable(con, td.getModuleName(), td);
                }
            }
            File seed = new File(confDir, "seed.sql");
            if (seed.isFile()) {
                StringBuilder sb = new StringBuilder();
                for (String line : Files.readAllLines(seed.toPath(), StandardCharsets.UTF_8)) {
                    if (!line.trim().startsWith("--")) {
                        sb.append(line).append('\n');
                    }
                }
                for (String sql : sb.toString().split(";\\s*\n")) {
                    if (!sql.trim().isEmpty()) {
                        stmt.execute(sql);
                        statements++;
                    }
                }
            }
        }
        ConsoleOut.println("First start: created " + tables.size() + " tables and ran " + statements + " seed statements");
    }

    /** conf/data-dictionary.xml: module > table (name, pk) > column (name, type, size) and fk (master, columns, references). */
    private static List<TableDefinition> readDataDictionary(File file) throws Exception {
        List<TableDefinition> tables = new ArrayList<>();
        NodeList modules = VulnerabilityUtil.getInstance().applyXXEFix(DocumentBuilderFactory.newInstance()).parse(file).getElementsByTagName("module");
        for (int m = 0; m < modules.getLength(); m++) {
            Element module = (Element) modules.item(m);
            NodeList tableList = module.getElementsByTagName("table");
            for (int t = 0; t < tableList.getLength(); t++) {
                Element table = (Element) tableList.item(t);
                TableDefinition td = new TableDefinition(table.getAttribute("name"), module.getAttribute("name"));
                NodeList columns = table.getElementsByTagName("column");
                for (int c = 0; c < columns.getLength(); c++) {
                    Element col = (Element) columns.item(c);
                    String size = col.getAttribute("size");
                    td.addColumnDefinition(new ColumnDefinition(col.getAttribute("name"), col.getAttribute("type"), size.isEmpty() ? 0 : Integer.parseInt(size)));
                }
                for (String pk : table.getAttribute("pk").split(",")) {
                    if (!pk.trim().isEmpty()) {
                        td.addPrimaryKeyColumn(pk.trim());
                    }
                }
                NodeList fks = table.getElementsByTagName("fk");
                for (int f = 0; f < fks.getLength(); f++) {
                    Element fk = (Element) fks.item(f);
                    td.addForeignKey(new ForeignKeyDefinition(td.getTableName(), fk.getAttribute("master"),
                            new ArrayList<>(Arrays.asList(fk.getAttribute("columns").split(","))),
                            new ArrayList<>(Arrays.asList(fk.getAttribute("references").split(",")))));
                }
                tables.add(td);
            }
        }
        return tables;
    }
}
