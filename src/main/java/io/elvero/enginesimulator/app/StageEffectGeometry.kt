/*
 * Generates the triangle meshes used by the stage effects: cylinders with optional fan caps, a
 * flat disc, a shifted open band, a sphere from a subdivided icosahedron, and a lathed profile.
 * Every primitive pushes vertex data (position, normal, uv) into the private Builder in a fixed
 * order and then appends triangle indices that refer to that order. Builder.build converts the
 * lists to float arrays in a StageEffectMesh. The disc and band are then passed through
 * toNonIndexed, while the icosahedron is built without indices from the start.
 */
package io.elvero.enginesimulator.app

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Builds the meshes of the stage effects: the combustion column and halo, the
 * afterfire flame and the crown disc and band.
 */
internal object StageEffectGeometry {
  /** Radial segments of the afterfire lathe. */
  const val AFTERFIRE_SEGMENTS = 16

  /** (radius, height) profile of the afterfire flame, lathed around the Y axis. */
  val AFTERFIRE_PROFILE: List<Pair<Double, Double>> =
      listOf(
          0.44 to 0.0,
          0.66 to 0.1,
          0.94 to 0.25,
          0.80 to 0.44,
          0.48 to 0.66,
          0.20 to 0.86,
          0.00 to 1.0,
      )

  /**
   * Returns the unit vector; a zero-length input yields (0, 0, 0) instead of the NaN components
   * that dividing by zero would give.
   */
  private fun normalize(x: Double, y: Double, z: Double): DoubleArray {
    val length = sqrt(x * x + y * y + z * z)
    return if (length == 0.0) doubleArrayOf(0.0, 0.0, 0.0) else doubleArrayOf(x / length, y / length, z / length)
  }

  /**
   * Cylinder (or cone) along Y, centred on the origin. Side normal =
   * normalize(sin theta, (rBottom - rTop) / height, cos theta), side uv = (u, 1 - v);
   * closed ends fan out from per-segment centre vertices with uv (0.5, 0.5).
   */
  fun cylinder(
      radiusTop: Double,
      radiusBottom: Double,
      height: Double,
      radialSegments: Int,
      heightSegments: Int,
      openEnded: Boolean,
      thetaStart: Double = 0.0,
      thetaLength: Double = PI * 2.0,
  ): StageEffectMesh {
    require(radialSegments >= 1 && heightSegments >= 1)
    val builder = Builder()
    val halfHeight = height / 2.0
    // Counts the vertices pushed so far, so it is also the index the next vertex will get; the cap
    // helper continues from it.
    var index = 0
    val grid = ArrayList<IntArray>()

    // Y part of every side normal before normalizing. For radiusTop 0.5, radiusBottom 1 and height
    // 1 it is 0.5, so a cone narrowing toward the top gets normals tilted upward.
    val slant = (radiusBottom - radiusTop) / height

    // Rows run from the top (v = 0, y = +halfHeight, radius radiusTop) to the bottom (v = 1, y =
    // -halfHeight). Each row has radialSegments + 1 vertices, so the seam vertex is duplicated
    // with u = 0 and u = 1. With 24 segments and one height segment that is 2 rows of 25 vertices.
    for (y in 0..heightSegments) {
      val row = IntArray(radialSegments + 1)
      val v = y.toDouble() / heightSegments
      val ringRadius = v * (radiusBottom - radiusTop) + radiusTop
      for (x in 0..radialSegments) {
        val u = x.toDouble() / radialSegments
        val theta = u * thetaLength + thetaStart
        val sinTheta = sin(theta)
        val cosTheta = cos(theta)
        val normal = normalize(sinTheta, slant, cosTheta)
        builder.vertex(
            sinTheta * ringRadius,
            -v * height + halfHeight,
            cosTheta * ringRadius,
            normal[0], normal[1], normal[2], u, 1 - v,
        )
        row[x] = index++
      }
      grid.add(row)
    }

    for (x in 0 until radialSegments) {
      for (y in 0 until heightSegments) {
        // Each cell has corners a (top left), b (below a), c (below right) and d (right of a), and
        // is split into triangles a-b-d and b-c-d.
        val a = grid[y][x]
        val b = grid[y + 1][x]
        val c = grid[y + 1][x + 1]
        val d = grid[y][x + 1]
        // With radiusTop 0 the top row collapses to an apex and a-b-d would be degenerate in the
        // first row, so it is skipped there.
        if (radiusTop > 0.0 || y != 0) {
          builder.indices.add(a)
          builder.indices.add(b)
          builder.indices.add(d)
        }
        // Likewise b-c-d is skipped in the last row when radiusBottom is 0.
        if (radiusBottom > 0.0 || y != heightSegments - 1) {
          builder.indices.add(b)
          builder.indices.add(c)
          builder.indices.add(d)
        }
      }
    }

    // Caps are added only for a closed cylinder and only at an end with a nonzero radius. The
    // returned count lets the bottom cap's indices start after the top cap's vertices.
    if (!openEnded) {
      if (radiusTop > 0.0) index = cylinderCap(index, radiusTop, radiusBottom, radialSegments, builder, halfHeight, thetaLength, thetaStart, top = true)
      if (radiusBottom > 0.0) index = cylinderCap(index, radiusTop, radiusBottom, radialSegments, builder, halfHeight, thetaLength, thetaStart, top = false)
    }
    return builder.build()
  }

  /**
   * Appends radialSegments centre vertices, then radialSegments + 1 rim vertices at y =
   * ±halfHeight, all with normal (0, ±1, 0). It returns start + 2 * radialSegments + 1, so 24
   * segments add 49 vertices.
   */
  private fun cylinderCap(
      start: Int,
      radiusTop: Double,
      radiusBottom: Double,
      radialSegments: Int,
      builder: Builder,
      halfHeight: Double,
      thetaLength: Double,
      thetaStart: Double,
      top: Boolean,
  ): Int {
    var index = start
    val centerIndex = index
    val radius = if (top) radiusTop else radiusBottom
    val sign = if (top) 1.0 else -1.0
    for (x in 1..radialSegments) {
      // one cap centre vertex per segment
      builder.vertex(0.0, halfHeight * sign, 0.0, 0.0, sign, 0.0, 0.5, 0.5)
      index++
    }
    val startIndex = index
    for (x in 0..radialSegments) {
      val u = x.toDouble() / radialSegments
      val theta = u * thetaLength + thetaStart
      val cosTheta = cos(theta)
      val sinTheta = sin(theta)
      // The rim uv maps (cos, sin) from -1..1 into 0..1. On the bottom cap, sign flips the v term.
      builder.vertex(
          radius * sinTheta,
          halfHeight * sign,
          radius * cosTheta,
          0.0, sign, 0.0,
          cosTheta * 0.5 + 0.5, sinTheta * 0.5 * sign + 0.5,
      )
      index++
    }
    for (x in 0 until radialSegments) {
      val centerVertex = centerIndex + x
      val edgeVertex = startIndex + x
      // Winding differs between the caps. For the top cap, edge, edge + 1, centre turns
      // counter-clockwise seen from +Y; the bottom cap's reversed order turns counter-clockwise
      // seen from -Y, matching each cap's normal.
      if (top) {
        builder.indices.add(edgeVertex)
        builder.indices.add(edgeVertex + 1)
      } else {
        builder.indices.add(edgeVertex + 1)
        builder.indices.add(edgeVertex)
      }
      builder.indices.add(centerVertex)
    }
    return index
  }

  /**
   * Flat disc of the given radius, built as a circle rotated by -90 degrees
   * about X so that it lies in the XZ plane. Non-indexed.
   */
  fun crownDisc(radius: Double, segments: Int): StageEffectMesh {
    require(segments >= 3)
    // With angle -pi/2, cosA is about 0 and sinA is -1. A circle point (x, y) therefore lands at
    // about (x, 0, -y) in the XZ plane, and the normal (0, -sinA, cosA) is about (0, 1, 0).
    val angle = -PI / 2.0
    val cosA = cos(angle)
    val sinA = sin(angle)
    val builder = Builder()

    fun put(x: Double, y: Double, u: Double, v: Double) {
      // normal = (0, -sin(angle), cos(angle)), uv' = (u, v)
      val n = normalize(0.0, -sinA, cosA)
      builder.vertex(x, y * cosA, y * sinA, n[0], n[1], n[2], u, v)
    }

    // Vertex 0 is the centre. The rim vertices are 1..segments + 1, and the last one repeats the
    // first position at th = 2pi. The rim point at th = 0 gets uv (1, 0.5).
    put(0.0, 0.0, 0.5, 0.5)
    for (s in 0..segments) {
      val th = s.toDouble() / segments * PI * 2.0
      val x0 = cos(th) * radius
      val y0 = sin(th) * radius
      put(x0, y0, (x0 / radius + 1) / 2.0, (y0 / radius + 1) / 2.0)
    }
    // Fan triangles s, s + 1, 0 wind counter-clockwise seen from +Y, which matches the disc
    // normal.
    for (s in 1..segments) {
      builder.indices.add(s)
      builder.indices.add(s + 1)
      builder.indices.add(0)
    }
    return builder.build().toNonIndexed()
  }

  /**
   * Open unit cylinder over the given arc, with every y shifted by +0.5 so that
   * it spans y = 0..1. Non-indexed.
   */
  fun crownBand(radialSegments: Int, arcStart: Double, arcLength: Double): StageEffectMesh {
    // The cylinder has one height segment and no caps, and spans y = -0.5..0.5 before the shift
    // below.
    val cyl = cylinder(1.0, 1.0, 1.0, radialSegments, 1, true, arcStart, arcLength)
    // Positions are xyz-interleaved: lift every y by 0.5.
    val positions = cyl.positions.copyOf()
    // Starting at 1 and stepping by 3 visits exactly the y components.
    var i = 1
    while (i < positions.size) {
      positions[i] = (positions[i] + 0.5).toFloat()
      i += 3
    }
    return StageEffectMesh(positions, cyl.normals, cyl.uvs, cyl.indices).toNonIndexed()
  }

  /**
   * Icosahedron with every face edge split into (detail + 1) parts, projected
   * onto the sphere of the given radius. Non-indexed, uvs left at 0.
   */
  fun icosahedron(radius: Double, detail: Int): StageEffectMesh {
    require(detail >= 1)
    // The golden ratio t gives the 12 vertices in unit, and faces holds 20 triangles as 60 vertex
    // indices.
    val t = (1.0 + sqrt(5.0)) / 2.0
    val unit =
        doubleArrayOf(
            -1.0, t, 0.0, 1.0, t, 0.0, -1.0, -t, 0.0, 1.0, -t, 0.0,
            0.0, -1.0, t, 0.0, 1.0, t, 0.0, -1.0, -t, 0.0, 1.0, -t,
            t, 0.0, -1.0, t, 0.0, 1.0, -t, 0.0, -1.0, -t, 0.0, 1.0,
        )
    val faces =
        intArrayOf(
            0, 11, 5, 0, 5, 1, 0, 1, 7, 0, 7, 10, 0, 10, 11,
            1, 5, 9, 5, 11, 4, 11, 10, 2, 10, 7, 6, 7, 1, 8,
            3, 9, 4, 3, 4, 2, 3, 2, 6, 3, 6, 8, 3, 8, 9,
            4, 9, 5, 2, 4, 11, 6, 2, 10, 8, 6, 7, 9, 8, 1,
        )

    fun v(index: Int): DoubleArray = doubleArrayOf(unit[index * 3], unit[index * 3 + 1], unit[index * 3 + 2])

    fun lerp(a: DoubleArray, b: DoubleArray, t: Double): DoubleArray =
        doubleArrayOf(a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t)

    val triangles = ArrayList<DoubleArray>()
    for (face in 0 until 60 step 3) {
      val a = v(faces[face])
      val b = v(faces[face + 1])
      val c = v(faces[face + 2])
      // Row i lies between lerp(a, c) and lerp(b, c) at i / (detail + 1) and holds detail + 2 - i
      // points, ending in the single point c. For detail 2, the rows hold 4, 3, 2 and 1 points.
      val rows = detail + 2
      val cols = detail + 2
      val verts = ArrayList<Array<DoubleArray>>(rows)
      for (i in 0 until rows) {
        val aj = lerp(a, c, i.toDouble() / (rows - 1))
        val bj = lerp(b, c, i.toDouble() / (rows - 1))
        val rowLen = cols - i
        val rowVerts = ArrayList<DoubleArray>(rowLen)
        for (j in 0 until rowLen) {
          // In the last row rowLen is 1, so j / (rowLen - 1) would be 0 / 0 = NaN; the point aj is
          // used directly there instead.
          rowVerts.add(if (j == 0 && i == cols - 1) aj else lerp(aj, bj, j.toDouble() / (rowLen - 1)))
        }
        verts.add(rowVerts.toTypedArray())
      }
      // Band i between rows i and i + 1 yields 2 * (detail + 1 - i) - 1 triangles of alternating
      // orientation, (detail + 1)^2 per face in total. Detail 2 gives 5 + 3 + 1 = 9 per face, 180
      // triangles and 540 vertices.
      for (i in 0 until detail + 1) {
        val vCount = 2 * (detail + 1 - i) - 1
        for (j in 0 until vCount) {
          val k = floor(j / 2.0).toInt()
          if (j % 2 == 0) {
            triangles.add(verts[i][k + 1])
            triangles.add(verts[i + 1][k])
            triangles.add(verts[i][k])
          } else {
            triangles.add(verts[i][k + 1])
            triangles.add(verts[i + 1][k + 1])
            triangles.add(verts[i + 1][k])
          }
        }
      }
    }
    val builder = Builder()
    for (tri in triangles) {
      // project onto the sphere; uv stays 0
      val p = normalize(tri[0], tri[1], tri[2])
      builder.vertex(p[0] * radius, p[1] * radius, p[2] * radius, p[0], p[1], p[2], 0.0, 0.0)
    }
    return builder.build(indexed = false)
  }

  /**
   * Revolves the (radius, height) profile around the Y axis. Normals come from
   * the profile segments (dy, -dx) and are averaged at interior profile points.
   * Vertices are duplicated at the seam, no caps.
   */
  fun lathe(points: List<Pair<Double, Double>>, segments: Int): StageEffectMesh {
    require(points.size >= 2 && segments >= 1)
    // Holds one normal per profile point as x, y, z, where z is always 0.
    val normals = DoubleArray(points.size * 3)

    // normal of the previous profile segment, not normalized
    var prevX = 0.0
    var prevY = 0.0
    var prevZ = 0.0
    for (i in points.indices) {
      when {
        // The first point takes its own segment's normal (dy, -dx). For the afterfire segment
        // (0.44, 0) to (0.66, 0.1), that is (0.1, -0.22) before normalizing.
        i == 0 -> {
          val dx = points[1].first - points[0].first
          val dy = points[1].second - points[0].second
          prevX = dy * 1.0
          prevZ = dy * 0.0
          prevY = -dx
          val n = normalize(prevX, prevY, prevZ)
          normals[0] = n[0]
          normals[1] = n[1]
          normals[2] = n[2]
        }
        // The last point takes the final segment's normal from prevX, prevY and prevZ.
        i == points.size - 1 -> {
          normals[i * 3] = prevX
          normals[i * 3 + 1] = prevY
          normals[i * 3 + 2] = prevZ
        }
        else -> {
          val dx = points[i + 1].first - points[i].first
          val dy = points[i + 1].second - points[i].second
          val nx = dy * 1.0
          val ny = -dx
          val nz = dy * 0.0
          // An interior point sums the normals of its incoming and outgoing segments, then
          // normalizes, which averages the two faces.
          val n = normalize(nx + prevX, prevY + ny, nz + prevZ)
          normals[i * 3] = n[0]
          normals[i * 3 + 1] = n[1]
          normals[i * 3 + 2] = n[2]
          prevY = ny
          prevZ = nz
          prevX = nx
        }
      }
    }

    val builder = Builder()
    val inverseSegments = 1.0 / segments
    // There are segments + 1 columns, so the seam column at u = 2pi duplicates u = 0 with its own
    // uv.
    for (x in 0..segments) {
      val u = x.toDouble() * inverseSegments * (PI * 2.0)
      val sinU = sin(u)
      val cosU = cos(u)
      for (p in points.indices) {
        // The profile normal's x is rotated like the radius; because the stored z is 0, only
        // normals[p * 3] and the y value are needed.
        builder.vertex(
            points[p].first * sinU, points[p].second, points[p].first * cosU,
            normals[p * 3] * sinU, normals[p * 3 + 1], normals[p * 3] * cosU,
            x.toDouble() / segments, p.toDouble() / (points.size - 1),
        )
      }
    }
    for (x in 0 until segments) {
      for (p in 0 until points.size - 1) {
        // Vertex base is profile point p in column x, and base + points.size is the same point in
        // the next column. Each quad forms the triangles (base, next, base + 1) and (next + 1,
        // base + 1, next).
        val base = x * points.size + p
        builder.indices.add(base)
        builder.indices.add(base + points.size)
        builder.indices.add(base + 1)
        builder.indices.add(base + points.size + 1)
        builder.indices.add(base + 1)
        builder.indices.add(base + points.size)
      }
    }
    return builder.build()
  }

  // ----- effect meshes ------------------------------------------------------

  /** cylinder(1, 1, 1, 24, 1, closed) - unit column. */
  fun combustionColumn(): StageEffectMesh = cylinder(1.0, 1.0, 1.0, 24, 1, false)

  /** icosahedron(1, detail 2) - unit halo. */
  fun combustionHalo(): StageEffectMesh = icosahedron(1.0, 2)

  /** lathe(AFTERFIRE_PROFILE, AFTERFIRE_SEGMENTS) - the afterfire flame. */
  fun afterfireFlame(): StageEffectMesh = lathe(AFTERFIRE_PROFILE, AFTERFIRE_SEGMENTS)

  /** Growable vertex/index builder shared by the primitives. */
  private class Builder {
    // Positions and normals take three values per vertex and uvs take two; callers append to
    // indices directly.
    val positions = ArrayList<Double>()
    val normals = ArrayList<Double>()
    val uvs = ArrayList<Double>()
    val indices = ArrayList<Int>()

    fun vertex(x: Double, y: Double, z: Double, nx: Double, ny: Double, nz: Double, u: Double, v: Double) {
      positions.add(x)
      positions.add(y)
      positions.add(z)
      normals.add(nx)
      normals.add(ny)
      normals.add(nz)
      uvs.add(u)
      uvs.add(v)
    }

    // Converts the Double lists to FloatArrays. When indexed is false, indices is null and the
    // vertex order alone defines the triangles.
    fun build(indexed: Boolean = true): StageEffectMesh =
        StageEffectMesh(
            positions = FloatArray(positions.size) { positions[it].toFloat() },
            normals = FloatArray(normals.size) { normals[it].toFloat() },
            uvs = FloatArray(uvs.size) { uvs[it].toFloat() },
            indices = if (indexed) IntArray(indices.size) { indices[it] } else null,
        )
  }
}
