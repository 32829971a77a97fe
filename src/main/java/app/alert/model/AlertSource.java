package app.alert.model;

/**
 * Contract for a named source record; getPrefix through getSummary have matching setters, but
 * getRank has none here.
 */
public abstract class AlertSource {

    public abstract void setName(String name);

    public abstract void setLabel(String label);

    public abstract void setKey(String key);

    public abstract void setCode(String code);

    public abstract void setNote(String note);

    public abstract void setDescription(String description);

    public abstract void setAddress(String address);

    public abstract void setCategory(String category);

    public abstract void setSource(String source);

    public abstract void setGroup(String group);

    public abstract void setLevel(int level);

    public abstract void setAlias(String alias);

    public abstract void setText(String text);

    public abstract void setValue(String value);

    public abstract void setTimestamp(long timestamp);

    public abstract String getPrefix();

    public abstract String getSuffix();

    public abstract String getExtra();

    public abstract String getDetail();

    public abstract String getSummary();

    public abstract String getName();

    public abstract String getLabel();

    public abstract String getKey();

    public abstract String getCode();

    public abstract String getNote();

    public abstract String getDescription();

    public abstract String getAddress();

    public abstract String getCategory();

    public abstract String getSource();

    public abstract String getGroup();

    /**
     * Read-only in this contract; implementers decide how rank is set.
     */
    public abstract int getRank();

    public abstract int getLevel();

    public abstract String getAlias();

    public abstract String getText();

    public abstract String getValue();

    /**
     * A long timestamp with no unit fixed by the contract.
     */
    public abstract long getTimestamp();

    public abstract void setPrefix(String prefix);

    public abstract void setSuffix(String suffix);

    public abstract void setExtra(String extra);

    public abstract void setDetail(String detail);

    public abstract void setSummary(String summary);
}
