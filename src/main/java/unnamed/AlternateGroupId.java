/*
 * Metadata entry that carries one integer group id. Two entries are equal exactly when their ids
 * match, and the hash is the id itself, which keeps it consistent with equals.
 */
package unnamed;

import androidx.media3.common.Metadata;

public final class AlternateGroupId implements Metadata.Entry {
  
  public final int groupId;
  
  
  public AlternateGroupId(int groupId) {
	this.groupId = groupId;
  }
  
  @Override
  public final boolean equals(Object o) {
	if (this == o) {
	  return true;
	}
	if (!(o instanceof AlternateGroupId)) {
	  return false;
	}
	AlternateGroupId that = (AlternateGroupId) o;
	return groupId == that.groupId;
  }
  
  @Override
  public final int hashCode() {
	return groupId;
  }
  
  @Override
  public final String toString() {
	return "Mp4AlternateGroup: " + groupId;
  }
}
