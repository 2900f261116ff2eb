package com.solrirel.licensecheck2;

import com.solrirel.logging.ErrorReporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class AmosReader {

    private List<String> lines;
    private Map<Integer, AtomicInteger> connectionCounts = new HashMap<>();

    // Returns the line index of the marker at or after i, or 0 if not found.
    private int indexOfMarker(int i, String marker) {
        for (int ii = i; ii < lines.size(); ii++) {
            
            if(marker.equals(lines.get(ii))) {
                return i;
            }
            ++i;
            
        }
        return 0;
    }

    private Element2 buildElement(int i, Map<AmosField, String> map) {

        ElementType elementType = elementType(i, map);
        if (elementType == null) {
            return null;
        } else {
            Element2 el = new Element2();
            el.setType(elementType);
            switch (elementType) {
                case LV:
                case MV:
                case ERROR_TERM:
                case TITLE:
                    el.setX(100.0 * parseDoubleOr(map.get(AmosField.X), 0.0));
                    el.setY(100.0 * parseDoubleOr(map.get(AmosField.Y), 0.0));
                    el.setWidth(100.0 * parseDoubleOr(map.get(AmosField.W), 0.0));
                    el.setHeight(100.0 * parseDoubleOr(map.get(AmosField.H), 0.0));
                    el.setStyle(map.get(AmosField.VALUE1));
                    el.setName(map.get(AmosField.NAME));
                    el.setLabel(map.get(AmosField.LONG_NAME));
                    break;
                case CORELLATION_CONNECTION:

                case CONNECTION:
                    el.setSource(Integer.parseInt(map.get(AmosField.FROM_INDEX)));
                    el.setTarget(Integer.parseInt(map.get(AmosField.TO_INDEX)));
                    el.setStyle(map.get(AmosField.VALUE1));
                    break;
                default:
                    throw new IllegalArgumentException();
            }

            return el;
        }
    }

    private ElementType elementType(int i, Map<AmosField, String> map) {
        int type = Integer.parseInt(map.get(AmosField.TYPE));
        switch (type) {
            case 1:
                return ElementType.MV;
            case 2:
                // a latent variable with exactly one connection is treated as an error term
                int connection = connectionCounts.getOrDefault(i + 1, new AtomicInteger(0)).get();
                if (connection == 1) {
                    return ElementType.ERROR_TERM;
                } else {
                    return ElementType.LV;
                }
            case 4:

                return ElementType.CONNECTION;
            case 8:

                return ElementType.CORELLATION_CONNECTION;
            case 16:
                return ElementType.TITLE;
            default:
                String s = map.keySet().stream().map(
                        v -> v.name() + "=" + map.get(v)
                ).collect(Collectors.joining(", ", "{", "}"));
                ErrorReporter.report(new UnknownError("Cannot map AMOS element: " + type), s);

        }
        return null;
    }

    public ParserResult read(File file) throws Exception {

        loadLines(file);
        List<String> sectionNames = readSectionNames();
        List<Map<AmosField, String>> elements = parseElements(sectionNames);

        elements.stream().filter(
                e -> "4".equals(e.get(AmosField.TYPE))
        ).forEach(map -> {
            Integer from = Integer.parseInt(map.get(AmosField.FROM_INDEX));
            connectionCounts.computeIfAbsent(from, i -> new AtomicInteger(0));
            connectionCounts.get(from).incrementAndGet();
            Integer to = Integer.parseInt(map.get(AmosField.TO_INDEX));
            connectionCounts.computeIfAbsent(to, i -> new AtomicInteger(0));
            connectionCounts.get(to).incrementAndGet();
        });

        List<Element2> models = new ArrayList<>();
        AtomicInteger i = new AtomicInteger(0);
        elements.forEach(map -> {

            Element2 el = buildElement(i.getAndIncrement(), map);

            if (el != null) {
                models.add(el);
            }
        });

        File dbFile = resolveDbFile(file);

        return new ParserResult(dbFile, models);
    }

    private File resolveDbFile(File file) {
        File dbFile = null;
        int i = indexOfMarker(0, "!@!dbname");
        if (i > 0) {
            String str = lines.get(i + 1);
            if (StringUtils.isNotBlank(str) && new File(str).exists()) {
                dbFile = new File(str);
            } else {
                try {
                    dbFile = new File(file.getParentFile().getPath() + "/" + str);
                } catch (Exception e) {
                    dbFile = null;
                }
            }
        }
        return dbFile;
    }

    private Double parseDoubleOr(String s, Double aDouble) {
        try {
            return Double.parseDouble(s);
        } catch (Throwable e) {
        }
        return aDouble;
    }

    private List<Map<AmosField, String>> parseElements(List<String> headings) {
        List<Map<AmosField, String>> all = new ArrayList<>();

        int offset = indexOfMarker(0, "!@!ob") + 1;
        int endOffset = indexOfMarker(offset, "!@!ee") - 1;
        assert (offset - endOffset) % headings.size() == 0;
        int count = (endOffset - offset) / headings.size();
        for (int i = 0; i < count; ++i) {
            int start = offset + 1 + (i * headings.size());
            Map<AmosField, String> map = new HashMap<>();
            for (AmosField f : AmosField.values()) {
                map.put(f, lines.get(start + headings.indexOf(f.columnName)));
            }

            all.add(map);
        }
        return all;
    }

    private List<String> readSectionNames() {
        int offset = indexOfMarker(0, "!@!at");
        int cnt = Integer.parseInt(lines.get(offset + 1));
        List<String> all = new ArrayList<>(cnt);
        for (int i = 0; i < cnt; ++i) {
            String line = lines.get(offset + 2 + i);
            all.add(line.substring(0, line.indexOf(",")).toLowerCase());
        }
        return all;
    }

    private void loadLines(File file) throws IOException, UnsupportedEncodingException, FileNotFoundException {
        this.lines = new ArrayList<>();

        try (final BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "Unicode"))) {
            r.lines().forEach(l -> lines.add(l.trim()));
        }
    }
}
