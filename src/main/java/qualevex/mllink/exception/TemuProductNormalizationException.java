/*
 * Wraps one or more product normalization issues in an unchecked exception whose message is the
 * validator's summary of those issues.
 */
package qualevex.mllink.exception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qualevex.mllink.client.temu.normalization.TemuProductNormalizationIssue;
import qualevex.mllink.client.temu.normalization.TemuProductNormalizationValidator;

import lombok.Getter;

@Getter
public class TemuProductNormalizationException extends RuntimeException {

    private final List<TemuProductNormalizationIssue> issues;

    public TemuProductNormalizationException(List<TemuProductNormalizationIssue> issues) {
        super(buildMessage(issues));
        // Copies the list before making it read-only, so later changes to the caller's list do not
        // reach the stored issues.
        this.issues = Collections.unmodifiableList(new ArrayList<>(issues));
    }

    public TemuProductNormalizationException(TemuProductNormalizationIssue issue) {
        // Lets a single issue be thrown through the same list-based path.
        this(Collections.singletonList(issue));
    }

    private static String buildMessage(List<TemuProductNormalizationIssue> issues) {
        return TemuProductNormalizationValidator.formatSummary(issues);
    }
}
