package app.alert.model;

/**
 * Field-backed AlertSource; each accessor reads or writes the public field of the same name.
 */
public class DefaultAlertSource extends AlertSource {

    public String prefix;

    public String suffix;

    public String extra;

    public String detail;

    public String summary;

    public String name;

    public String label;

    public String key;

    public String code;

    public String note;

    public String description;

    public String address;

    public String category;

    public String source;

    public String group;

    /**
     * Defaults to zero; only setRank, which is not part of AlertSource, changes it.
     */
    public int rank;

    public int level;

    public String alias;

    public String text;

    public String value;

    /**
     * Zero until setTimestamp is called.
     */
    public long timestamp;

    @Override
    public void setName(String name) {

        this.name = name;
    }

    @Override
    public void setLabel(String label) {

        this.label = label;
    }

    @Override
    public void setKey(String key) {

        this.key = key;
    }

    @Override
    public void setCode(String code) {

        this.code = code;
    }

    @Override
    public void setNote(String note) {

        this.note = note;
    }

    @Override
    public void setDescription(String description) {

        this.description = description;
    }

    @Override
    public void setAddress(String address) {

        this.address = address;
    }

    @Override
    public void setCategory(String category) {

        this.category = category;
    }

    @Override
    public void setSource(String source) {

        this.source = source;
    }

    @Override
    public void setGroup(String group) {

        this.group = group;
    }

    @Override
    public void setLevel(int level) {

        this.level = level;
    }

    @Override
    public void setAlias(String alias) {

        this.alias = alias;
    }

    @Override
    public void setText(String text) {

        this.text = text;
    }

    @Override
    public void setValue(String value) {

        this.value = value;
    }

    @Override
    public void setTimestamp(long timestamp) {

        this.timestamp = timestamp;
    }

    /**
     * Extra setter outside the abstract contract, so it can only be reached through a
     * DefaultAlertSource reference.
     */
    public void setRank(int rank) {

        this.rank = rank;
    }

    @Override
    public String getPrefix() {

        return prefix;
    }

    @Override
    public String getSuffix() {

        return suffix;
    }

    @Override
    public String getExtra() {

        return extra;
    }

    @Override
    public String getDetail() {

        return detail;
    }

    @Override
    public String getSummary() {

        return summary;
    }

    @Override
    public String getName() {

        return name;
    }

    @Override
    public String getLabel() {

        return label;
    }

    @Override
    public String getKey() {

        return key;
    }

    @Override
    public String getCode() {

        return code;
    }

    @Override
    public String getNote() {

        return note;
    }

    @Override
    public String getDescription() {

        return description;
    }

    @Override
    public String getAddress() {

        return address;
    }

    @Override
    public String getCategory() {

        return category;
    }

    @Override
    public String getSource() {

        return source;
    }

    @Override
    public String getGroup() {

        return group;
    }

    /**
     * Returns zero unless setRank was called on this concrete type.
     */
    @Override
    public int getRank() {

        return rank;
    }

    @Override
    public int getLevel() {

        return level;
    }

    @Override
    public String getAlias() {

        return alias;
    }

    @Override
    public String getText() {

        return text;
    }

    @Override
    public String getValue() {

        return value;
    }

    @Override
    public long getTimestamp() {

        return timestamp;
    }

    @Override
    public void setPrefix(String prefix) {

        this.prefix = prefix;
    }

    @Override
    public void setSuffix(String suffix) {

        this.suffix = suffix;
    }

    @Override
    public void setExtra(String extra) {

        this.extra = extra;
    }

    @Override
    public void setDetail(String detail) {

        this.detail = detail;
    }

    @Override
    public void setSummary(String summary) {

        this.summary = summary;
    }
}
