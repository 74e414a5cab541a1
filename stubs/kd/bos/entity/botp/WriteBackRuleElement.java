// Stand-in for the host platform's write-back rule: rows of one target entity write onto their linked source rows.
package kd.bos.entity.botp;

import java.util.*;
import java.util.concurrent.atomic.AtomicLong;

public class WriteBackRuleElement {
    private static final AtomicLong VERSION = new AtomicLong();

    private final String id;
    private final Long versionId = VERSION.incrementAndGet();
    private final String sourceEntityNumber;
    private final String targetEntityNumber;
    private final String targetEntityKey;
    private final List<WriteBackRuleItem> items = new ArrayList<>();
    private final List<String> plugins = new ArrayList<>();
    private ExcessCheckType excessCheckType = ExcessCheckType.NoCheck;
    private String excessCheckExpression;
    private String excessCheckMessage;
    private String excessSelectExpression;
    private ExcessCheckType excessSelectTrue;
    private ExcessCheckType excessSelectFalse;
    private String closeStatusField;
    private Object closeValue;
    private Object openValue;
    private String closeCondition;

    public WriteBackRuleElement(String id, String sourceEntityNumber, String targetEntityNumber, String targetEntityKey) {
        this.id = id;
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
        this.targetEntityKey = targetEntityKey;
    }

    public String getId() { return id; }
    public Long getVersionId() { return versionId; }
    public String getSourceEntityNumber() { return sourceEntityNumber; }
    public String getTargetEntityNumber() { return targetEntityNumber; }
    public String getTargetEntityKey() { return targetEntityKey; }
    public List<WriteBackRuleItem> getItems() { return items; }

    public WriteBackRuleElement addItem(String targetFormula, String sourceField, WriteBackType writeBackType) {
        items.add(new WriteBackRuleItem(targetFormula, sourceField, writeBackType));
        return this;
    }

    public List<String> getPlugins() { return plugins; }

    public void addPlugin(String className) { plugins.add(className); }

    public ExcessCheckType getExcessCheckType() { return excessCheckType; }
    public String getExcessCheckExpression() { return excessCheckExpression; }
    public String getExcessCheckMessage() { return excessCheckMessage; }

    public void setExcessCheck(ExcessCheckType type, String expression, String message) {
        this.excessCheckType = type;
        this.excessCheckExpression = expression;
        this.excessCheckMessage = message;
    }

    public String getExcessSelectExpression() { return excessSelectExpression; }
    public ExcessCheckType getExcessSelectTrue() { return excessSelectTrue; }
    public ExcessCheckType getExcessSelectFalse() { return excessSelectFalse; }

    public void setExcessSelect(String expression, ExcessCheckType selectTrue, ExcessCheckType selectFalse) {
        this.excessSelectExpression = expression;
        this.excessSelectTrue = selectTrue;
        this.excessSelectFalse = selectFalse;
    }

    public String getCloseStatusField() { return closeStatusField; }
    public Object getCloseValue() { return closeValue; }
    public Object getOpenValue() { return openValue; }
    public String getCloseCondition() { return closeCondition; }

    public void setCloseStatus(String field, Object closeValue, Object openValue, String condition) {
        this.closeStatusField = field;
        this.closeValue = closeValue;
        this.openValue = openValue;
        this.closeCondition = condition;
    }
}
