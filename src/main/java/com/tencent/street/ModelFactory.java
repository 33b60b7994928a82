/*
 * Builds the vertex, index and texture-coordinate arrays for a panorama shown on either a sphere
 * or a cube, split into tiles, and wraps them in an anonymous PanoramaSource. The caller picks the
 * shape with create. Each tile gets its own vertex array, a texture-coordinate array into the
 * whole panorama for the thumbnail, and a texture-coordinate array that spans one full tile
 * texture. getGridPoint maps a tile index back to its column and row in that tile grid. All arrays
 * are built once, when the model is created; the getters then only hand them out.
 */
package com.tencent.street;

import android.graphics.Point;

import java.util.ArrayList;

/**
 * Holds no state: each create call builds new lists and arrays, so two models never share buffers.
 */
public final class ModelFactory {

    //根据类型创建球或立方体模型
    public static PanoramaSource create(final ModelType modelType, final int R,
            //横向分块的数量
            final int TILE_COL,
            //纵向分块的数量
            final int TILE_ROW,
            final int COL_SEG_PER_TILE,
            final int ROW_SEG_PER_TILE) {

        // A null modelType throws NullPointerException here, before the default branch is reached.
        switch (modelType) {
            // Sphere tiles are stored column by column: tile f * TILE_ROW + s is column f, row s,
            // and every per-tile list below is filled in that order.
            case SPHERE: {

                //所有分块的数量
                final int TILE_SIZE = TILE_COL * TILE_ROW;
                //每个分块所包含的顶点数量
                final int TILE_VERTEX_SIZE = (COL_SEG_PER_TILE + 1) * (ROW_SEG_PER_TILE + 1);
                //所有的顶点
                final ArrayList<float[]> vertexList = new ArrayList<float[]>();
                //所有的缩略图纹理坐标
                final ArrayList<float[]> thumbTexCoordsList = new ArrayList<float[]>();
                //模型纹理坐标
                final float[] pTextureCoordinates = new float[TILE_VERTEX_SIZE * 2];
                //所有的分块顶点索引
                final ArrayList<short[]> indicesList = new ArrayList<short[]>();

                //网格长度（经度）
                final int gridLen_U = TILE_COL * COL_SEG_PER_TILE;
                //网格宽度（纬度）
                final int gridLen_V = TILE_ROW * ROW_SEG_PER_TILE;

                //生成纹理坐标
                final int thumbTexCoordLen = TILE_VERTEX_SIZE * 2;
                // Each tile's thumbnail coordinates cover its own slice of the whole panorama,
                // with u falling from 1 toward 0. For example, TILE_COL = 4 and COL_SEG_PER_TILE =
                // 4 give gridLen_U = 16, so tile f = 1 starts at u = (16 - 4) / 16 = 0.75.
                for (int f = 0; f < TILE_COL; f++) {
                    for (int s = 0; s < TILE_ROW; s++) {
                        final float[] pThumbTexCoords = new float[thumbTexCoordLen];
                        thumbTexCoordsList.add(pThumbTexCoords);
                        //u方向反转，从1变到0
                        for (int u = 0; u <= COL_SEG_PER_TILE; u++) {
                            for (int v = 0; v <= ROW_SEG_PER_TILE; v++) {
                                // The u step is the outer index and the v step the inner one,
                                // matching the order in which vertices are written below, so entry
                                // n here pairs with vertex n.
                                final int index = u * (ROW_SEG_PER_TILE + 1) + v;
                                pThumbTexCoords[index * 2] = (float) ((double) (gridLen_U - (f * COL_SEG_PER_TILE + u)) / gridLen_U);
                                pThumbTexCoords[index * 2 + 1] = (float) ((double) (s * ROW_SEG_PER_TILE + v) / gridLen_V);
                            }
                        }
                    }
                }

                //生成模型纹理坐标
                for (double u = 0; u <= COL_SEG_PER_TILE; u++) {
                    for (double v = 0; v <= ROW_SEG_PER_TILE; v++) {
                        // The loop counters are doubles, so both divisions are floating-point.
                        // Every tile uses the same local 0..1 range, with u reversed in the same
                        // way as the thumbnail.
                        final int index = (int) (u * (ROW_SEG_PER_TILE + 1) + v);
                        pTextureCoordinates[index * 2] = (float) ((COL_SEG_PER_TILE - u) / COL_SEG_PER_TILE);
                        pTextureCoordinates[index * 2 + 1] = (float) (v / ROW_SEG_PER_TILE);
                    }
                }

                // One grid step is 2π / gridLen_U in longitude and π / gridLen_V in latitude. For
                // example, gridLen_V = 8 gives π / 8 per row.
                final double du = (2 * Math.PI) / gridLen_U;
                final double dv = Math.PI / gridLen_V;
                for (int f = 0; f < TILE_COL; f++) {
                    final int u_start = f * COL_SEG_PER_TILE;
                    final int u_end = (f + 1) * COL_SEG_PER_TILE;
                    for (int s = 0; s < TILE_ROW; s++) {
                        // Subtracting gridLen_V / 2 centres the rows on the equator, so latitude
                        // runs from -π/2 to π/2. With gridLen_V = 8 and ROW_SEG_PER_TILE = 4, row
                        // s = 0 covers v from -4 to 0, which is lat -π/2 to 0.
                        final int v_start = s * ROW_SEG_PER_TILE - gridLen_V / 2;
                        final int v_end = (s + 1) * ROW_SEG_PER_TILE - gridLen_V / 2;
                        int index = 0;
                        // The end points are inclusive, so this is (COL_SEG_PER_TILE + 1) *
                        // (ROW_SEG_PER_TILE + 1) * 3 floats, the same vertex count as
                        // TILE_VERTEX_SIZE.
                        final float[] pVertexAry = new float[(u_end - u_start + 1) * (v_end - v_start + 1) * 3];
                        vertexList.add(pVertexAry);
                        for (int u = u_start; u <= u_end; u++) {
                            for (int v = v_start; v <= v_end; v++) {
                                final double lat = v * dv;
                                final double lon = u * du;
                                // Longitude 0 points along +z and turns toward +x. y is negated,
                                // so the negative latitudes of row 0 land at y = +R: tile row 0 is
                                // the top of the sphere.
                                final float x = (float) (Math.cos(lat) * Math.sin(lon)) * R;
                                final float y = -(float) (Math.sin(lat)) * R;
                                final float z = (float) (Math.cos(lat) * Math.cos(lon)) * R;
                                // The coordinates go through a Vertex and are read back from its
                                // x, y and z fields.
                                final Vertex v3 = new Vertex(x, y, z);
                                pVertexAry[index++] = v3.x;
                                pVertexAry[index++] = v3.y;
                                pVertexAry[index++] = v3.z;
                            }
                        }

                        //计算顶点序列
                        index = 0;
                        //每个网格两个三角形，共6个索引
                        final short[] pIndicesAry = new short[(u_end - u_start + 1) * (v_end - v_start + 1) * 3 * 2];
                        indicesList.add(pIndicesAry);
                        // The loops stop one short of the end, giving COL_SEG_PER_TILE *
                        // ROW_SEG_PER_TILE cells. v0..v3 are local vertex numbers within the tile.
                        // With ROW_SEG_PER_TILE = 4 the stride is 5, so u = 1, v = 2 gives v0 = 7,
                        // v1 = 12, v2 = 8 and v3 = 13. Indices are stored as short, so a tile's
                        // vertex count must stay below 32768.
                        for (int u = u_start; u < u_end; u++) {
                            for (int v = v_start; v < v_end; v++) {
                                final int v0 = (u - u_start) * (v_end - v_start + 1) + (v - v_start);
                                final int v1 = v0 + (v_end - v_start + 1);
                                final int v2 = v0 + 1;
                                final int v3 = v1 + 1;
                                // The two triangles per cell are (v0, v1, v3) and (v3, v2, v0),
                                // sharing the diagonal from v0 to v3.
                                pIndicesAry[index++] = (short) v0;
                                pIndicesAry[index++] = (short) v1;
                                pIndicesAry[index++] = (short) v3;

                                pIndicesAry[index++] = (short) v3;
                                pIndicesAry[index++] = (short) v2;
                                pIndicesAry[index++] = (short) v0;
                            }
                        }
                    }
                }

                // getTexCoords gives the one texture array shared by every tile. The tile index
                // is f * TILE_ROW + s.
                return new PanoramaSource() {
                    @Override
                    public int getFaceCount() {
                        // One face per tile, TILE_COL * TILE_ROW in all.
                        return TILE_SIZE;
                    }

                    @Override
                    public float[] getVertices(final int index) {
                        // ArrayList.get throws IndexOutOfBoundsException outside 0..getFaceCount()
                        // - 1. The array itself is returned, so writing into it changes the model
                        // for every later caller.
                        return vertexList.get(index);
                    }

                    @Override
                    public float[] getTexCoords() {
                        return pTextureCoordinates;
                    }

                    @Override
                    public short[] getFaceIndices(final int index) {
                        return indicesList.get(index);
                    }

                    @Override
                    public float[] getThumbTexCoords(final int index) {
                        return thumbTexCoordsList.get(index);
                    }

                    @Override
                    public ModelType getModelType() {
                        return ModelType.SPHERE;
                    }

                    @Override
                    public Point getGridPoint(final int FaceIndex) {
                        // Faces are built column by column, TILE_ROW faces per column.
                        final int x = FaceIndex / TILE_ROW;
                        // For example, TILE_ROW = 3 and FaceIndex = 7 give the Point (2, 1).
                        final int y = FaceIndex % TILE_ROW;
                        return new Point(x, y);
                    }
                };
            }
            case CUBE: {
                // TILE_COL counts tiles across all six faces, so it is divided by 6 with integer
                // truncation: 12 gives 2 columns per face, and 13 also gives 2.
                return buildCubeModel(R, TILE_COL / 6, TILE_ROW, COL_SEG_PER_TILE, ROW_SEG_PER_TILE);
            }
            default:
                // Only SPHERE and CUBE are handled. Any other enum value ends here with an
                // unchecked exception.
                throw new RuntimeException(new StringBuilder("the model type:").append(modelType).append(" is not support").toString());
        }
    }

    /**
     * Here TILE_COL and TILE_ROW are per cube face. Six faces of TILE_COL * TILE_ROW tiles are
     * built, each centred on the origin with an edge length of R.
     */
    private static PanoramaSource buildCubeModel(final int R, final int TILE_COL,
            final int TILE_ROW, //纵向分块的数量
            final int COL_SEG_PER_TILE,  //横向分段的数目
            final int ROW_SEG_PER_TILE) {

        // Six faces times the tiles on each face; getFaceCount reports this value.
        final int TILE_SIZE = 6 * TILE_COL * TILE_ROW;
        final int GRID_V_SIZE = (COL_SEG_PER_TILE + 1) * (ROW_SEG_PER_TILE + 1);
        final ArrayList<float[]> vertexList = new ArrayList<float[]>();

        final float uStep, vStep;
        // The face spans R, so START is -1.5 for R = 3.
        final float START = -R / 2f;
        // The faces are the planes x, y, z = ±R/2.
        final float END = -START;
        //每一段的步长
        uStep = (Math.abs(START - END)) / (TILE_COL * COL_SEG_PER_TILE);
        // Each step is the face edge R divided by the total number of segments in that direction.
        // For example, R = 2 with 2 tiles of 4 segments gives 0.25.
        vStep = (Math.abs(END - START)) / (TILE_ROW * ROW_SEG_PER_TILE);
        // This equals uStep. It is the step along z on the side, top and bottom faces.
        final float uStep_depth = (Math.abs(END - START)) / (TILE_COL * COL_SEG_PER_TILE);
        // The width and height of one tile. R = 2 and TILE_COL = 2 give 1, so tile j = 1 of the
        // front face spans x from 0 to 1.
        final float F_U = (float) R / TILE_COL;
        final float F_V = (float) R / TILE_ROW;
        //前面
        for (int i = 0; i < TILE_ROW; i++) {
            // Faces are appended as front, right, back, left, top, bottom. Within a face, tiles go
            // row by row, so tile index = face * TILE_COL * TILE_ROW + i * TILE_COL + j.
            for (int j = 0; j < TILE_COL; j++) {
                final float[] pFrontVertices = new float[GRID_V_SIZE * 3];
                int index = 0;
                vertexList.add(pFrontVertices);
                final float ustart = START + F_U * j;
                final float vstart = END - F_V * i;
                // Here u walks rows and v walks columns, the reverse of the sphere branch, so each
                // tile's vertices are stored row by row. The shared index and texture arrays below
                // follow the same order.
                for (int u = 0; u <= ROW_SEG_PER_TILE; u++) {
                    for (int v = 0; v <= COL_SEG_PER_TILE; v++) {
                        final float tempX, tempY;
                        tempX = (ustart + (v * uStep));
                        tempY = (vstart - (u * vStep));
                        pFrontVertices[index++] = tempX; //x
                        pFrontVertices[index++] = tempY;  //y
                        // The front face lies at z = START, with x growing to the right and y
                        // falling from the top row.
                        pFrontVertices[index++] = START; //z
                    }
                }
            }
        }

        //右面
        for (int i = 0; i < TILE_ROW; i++) {
            // The right face lies at x = END, with z growing across the columns.
            for (int j = 0; j < TILE_COL; j++) {
                final float[] pRightVertices = new float[GRID_V_SIZE * 3];
                int index = 0;
                vertexList.add(pRightVertices);
                final float ustart = START + F_U * j;
                final float vstart = END - F_V * i;
                for (int u = 0; u <= ROW_SEG_PER_TILE; u++) {
                    for (int v = 0; v <= COL_SEG_PER_TILE; v++) {
                        final float tempZ, tempY;
                        tempZ = (ustart + (v * uStep_depth));
                        tempY = (vstart - (u * vStep));
                        pRightVertices[index++] = END; //x
                        pRightVertices[index++] = tempY;  //y
                        pRightVertices[index++] = tempZ; //z
                    }
                }
            }
        }

        //背面
        for (int i = 0; i < TILE_ROW; i++) {
            // The back face lies at z = END. x starts at END and falls, so its columns run the
            // opposite way to the front face's.
            for (int j = 0; j < TILE_COL; j++) {
                final float[] pBackVertices = new float[GRID_V_SIZE * 3];
                int index = 0;
                vertexList.add(pBackVertices);
                final float ustart = END - F_U * j;
                final float vstart = END - F_V * i;
                for (int u = 0; u <= ROW_SEG_PER_TILE; u++) {
                    for (int v = 0; v <= COL_SEG_PER_TILE; v++) {
                        final float tempX, tempY;
                        tempX = (ustart - (v * uStep));
                        tempY = (vstart - (u * vStep));
                        pBackVertices[index++] = tempX; //x
                        pBackVertices[index++] = tempY;  //y
                        pBackVertices[index++] = END; //z
                    }
                }
            }
        }

        //左面
        for (int i = 0; i < TILE_ROW; i++) {
            // The left face lies at x = START, with z falling from END across the columns.
            for (int j = 0; j < TILE_COL; j++) {
                final float[] pLeftVertices = new float[GRID_V_SIZE * 3];
                int index = 0;
                vertexList.add(pLeftVertices);
                final float ustart = END - F_U * j;
                final float vstart = END - F_V * i;
                for (int u = 0; u <= ROW_SEG_PER_TILE; u++) {
                    for (int v = 0; v <= COL_SEG_PER_TILE; v++) {
                        final float tempZ, tempY;
                        tempZ = (ustart - (v * uStep_depth));
                        tempY = (vstart - (u * vStep));
                        pLeftVertices[index++] = START; //x
                        pLeftVertices[index++] = tempY;  //y
                        pLeftVertices[index++] = tempZ; //z
                    }
                }
            }
        }

        //顶面
        for (int i = 0; i < TILE_ROW; i++) {
            // The top face lies at y = END. Rows start at END - F_V * i and step down in z by
            // uStep_depth.
            for (int j = 0; j < TILE_COL; j++) {
                final float[] pTopVertices = new float[GRID_V_SIZE * 3];
                int index = 0;
                vertexList.add(pTopVertices);
                final float uStart = START + F_U * j;
                final float vStart = END - F_V * i;
                for (int u = 0; u <= ROW_SEG_PER_TILE; u++) {
                    for (int v = 0; v <= COL_SEG_PER_TILE; v++) {
                        final float tempX, tempZ;
                        tempX = (uStart + v * uStep);
                        tempZ = (vStart - u * uStep_depth);
                        pTopVertices[index++] = tempX; //x
                        pTopVertices[index++] = END;  //y
                        pTopVertices[index++] = tempZ; //z
                    }
                }
            }
        }

        //底面
        for (int i = 0; i < TILE_ROW; i++) {
            // The bottom face lies at y = START. Rows start at START + F_V * i and step up in z.
            for (int j = 0; j < TILE_COL; j++) {
                final float[] pBottomVertices = new float[GRID_V_SIZE * 3];
                int index = 0;
                vertexList.add(pBottomVertices);
                final float uStart = START + F_U * j;
                final float vStart = START + F_V * i;
                for (int u = 0; u <= ROW_SEG_PER_TILE; u++) {
                    for (int v = 0; v <= COL_SEG_PER_TILE; v++) {
                        final float tempX, tempZ;
                        tempX = (uStart + v * uStep);
                        tempZ = (vStart + u * uStep_depth);
                        pBottomVertices[index++] = tempX; //x
                        pBottomVertices[index++] = START;  //y
                        pBottomVertices[index++] = tempZ; //z
                    }
                }
            }
        }

        // Every tile has the same row-by-row vertex layout, so one index array of ROW_SEG_PER_TILE
        // * COL_SEG_PER_TILE cells, 6 indices each, serves every tile.
        final short pIndices[] = new short[ROW_SEG_PER_TILE * COL_SEG_PER_TILE * 6];
        {
            //绘制索引
            int index = 0;
            for (int u = 0; u < ROW_SEG_PER_TILE; u++) {
                for (int v = 0; v < COL_SEG_PER_TILE; v++) {
                    // num1 is the next vertex in the row, num2 the vertex one row down and num3
                    // the one diagonally down. With COL_SEG_PER_TILE = 4, u = 1, v = 2 gives 7, 8,
                    // 12 and 13.
                    final int num0 = u * (COL_SEG_PER_TILE + 1) + v;
                    final int num1 = num0 + 1;
                    final int num2 = (u + 1) * (COL_SEG_PER_TILE + 1) + v;
                    final int num3 = num2 + 1;
                    // The triangles are (num1, num0, num2) and (num2, num3, num1), sharing the
                    // diagonal from num1 to num2.
                    pIndices[index++] = (short) num1;
                    pIndices[index++] = (short) num0;
                    pIndices[index++] = (short) num2;

                    pIndices[index++] = (short) num2;
                    pIndices[index++] = (short) num3;
                    pIndices[index++] = (short) num1;
                }
            }
        }
        // One array is shared by all tiles. It maps each tile onto a full 0..1 texture, row by
        // row, in the same order as the vertices.
        final float[] pTextureCoordinates = new float[GRID_V_SIZE * 2];
        int index = 0;
        for (int u = 0; u <= ROW_SEG_PER_TILE; u++) {
            for (int v = 0; v <= COL_SEG_PER_TILE; v++) {
                pTextureCoordinates[index++] = (float) v / COL_SEG_PER_TILE;
                pTextureCoordinates[index++] = (float) u / ROW_SEG_PER_TILE;
            }
        }


        // The thumbnail treats the six faces as strips laid side by side, so u is divided by 6 *
        // t_u_s and v by t_v_s.
        final int t_u_s = TILE_COL * COL_SEG_PER_TILE;
        final float t_v_s = TILE_ROW * ROW_SEG_PER_TILE;
        final float u_end = 6 * t_u_s;
        final ArrayList<float[]> thumbTexCoordsList = new ArrayList<float[]>();
        // Face, then tile row, then tile column: the same order as vertexList, so thumbnail list
        // entry n matches tile n.
        for (int i = 0; i < 6; i++) {
            final int u_0 = i * t_u_s;
            for (int t_v = 0; t_v < TILE_ROW; t_v++) {
                final float v_start = t_v * ROW_SEG_PER_TILE;

                for (int t_u = 0; t_u < TILE_COL; t_u++) {
                    final float u_start = t_u * COL_SEG_PER_TILE + u_0;

                    final float[] pThumbTexCoords = new float[GRID_V_SIZE * 2];
                    thumbTexCoordsList.add(pThumbTexCoords);
                    int thumbIndex = 0;
                    for (int v = 0; v <= ROW_SEG_PER_TILE; v++) {
                        for (int u = 0; u <= COL_SEG_PER_TILE; u++) {
                            // For example, TILE_COL = 2 and COL_SEG_PER_TILE = 4 give u_end = 48.
                            // On face 1, tile column 1, u = 0 gives u_start = 12 and _u = 0.25.
                            final float _u = (u_start + u) / u_end;
                            final float _v = (v_start + v) / t_v_s;
                            pThumbTexCoords[thumbIndex++] = _u;
                            pThumbTexCoords[thumbIndex++] = _v;
                        }
                    }
                }
            }
        }

        return new PanoramaSource() {
            @Override
            public int getFaceCount() {
                // Six faces times the tiles on each face.
                return TILE_SIZE;
            }

            @Override
            public float[] getVertices(final int index) {
                return vertexList.get(index);
            }

            @Override
            public float[] getTexCoords() {
                return pTextureCoordinates;
            }

            @Override
            public short[] getFaceIndices(final int Index) {
                // The index is ignored, because every tile shares the same index array.
                return pIndices;
            }

            @Override
            public float[] getThumbTexCoords(final int Index) {
                // ArrayList.get throws IndexOutOfBoundsException for an index outside the tile
                // count.
                return thumbTexCoordsList.get(Index);
            }

            @Override
            public ModelType getModelType() {
                return ModelType.CUBE;
            }

            @Override
            public Point getGridPoint(final int FaceIndex) {
                // x is the column in a grid of six faces laid side by side, each TILE_COL wide,
                // and y is the row within the face. With TILE_COL = TILE_ROW = 2, FaceIndex 6 is
                // face 1, row 1, column 0, giving the Point (2, 1).
                final int x = (FaceIndex / (TILE_COL * TILE_ROW)) * TILE_COL + FaceIndex % TILE_COL;
                final int y = (FaceIndex % (TILE_COL * TILE_ROW)) / TILE_COL;
                return new Point(x, y);
            }
        };
    }
}
