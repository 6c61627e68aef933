/*
 * Holds a user's data-access scope as two boolean flags plus sets of department and area strings,
 * with Lombok accessors, and Jackson skips unknown JSON fields.
 */
package org.selbero.sdk.model.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataPermission {

    private boolean allowAll;
    private boolean onlySelf;
    private Set<String> deptList;
    private Set<String> areas;
}
