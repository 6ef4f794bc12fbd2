/*
 * Entity holding a vertex buffer object with an offset and a limit; the offset can only be set,
 * while the limit and buffer can only be read.
 */
package jp.co.belvadex.android.globes_common;

public final class RecordHolder extends AbstractEntity
{
  private int offset;
  private int limit;
  private VertexBufferObject handler;

  public final int getLimit()
  {
    return limit;
  }

  public final void setOffset(int o)
  {
    offset = o;
  }

  public final VertexBufferObject getHandler()
  {
    return handler;
  }
}
