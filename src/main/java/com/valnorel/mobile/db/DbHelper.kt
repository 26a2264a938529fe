/*
 * Process-wide entry point to the greenDAO session and its story and chapter tables. initDatabase
 * must run first: it opens the writable database through DBOpenHelper and stores the session in a
 * notNull delegate, so any other call before it throws. Every read and write goes through that one
 * shared session. Updates that change a row's key delete the old row and then insert the new one
 * rather than editing it in place.
 */
package com.valnorel.mobile.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import kotlin.properties.Delegates

class DbHelper {
    companion object {
        /**
         * Gives Java callers a getter named daoSession for the same property.
         */
        @get:JvmName("daoSession")
        var dao: DaoSession by Delegates.notNull()
        fun getDao(): DaoSession = dao
        fun initDatabase(context: Context) {
            val helper: DBOpenHelper = DBOpenHelper(context, "duanshuo-db", null)
            val db: SQLiteDatabase = helper.writableDatabase
            val daoMaster: DaoMaster = DaoMaster(db)
            dao = daoMaster.newSession()
        }

        fun addStoryChapter(entity: ChapterInfoEntity) {
            dao.chapterInfoEntityDao.insertOrReplace(entity)
        }

        fun addStorySeries(entity: StoryInfoEntity) {
            dao.storyInfoEntityDao.insertOrReplace(entity)
        }


        /**
         * Deletes all the given keys in a single transaction instead of one transaction per key.
         */
        fun deleteSeriesByIdInTx(ids: MutableList<Long>) {
            dao.storyInfoEntityDao.deleteByKeyInTx(ids)
        }

        fun deleteSeriesById(storyId: Long) {
            dao.storyInfoEntityDao.deleteByKey(storyId)
        }

        fun deleteChapterById(chapterId: Long) {
            dao.chapterInfoEntityDao.deleteByKey(chapterId)
        }

        /**
         * Deleting under the old key before insertOrReplace means a changed key leaves one row,
         * not two.
         */
        fun updateChapterEpisode(oldchapteId: Long, chapter: ChapterInfoEntity) {
            dao.chapterInfoEntityDao.deleteByKey(oldchapteId)
            dao.chapterInfoEntityDao.insertOrReplace(chapter)
        }
        fun updateSeriesInfo(entity: StoryInfoEntity){
            dao.storyInfoEntityDao.update(entity)
        }
        /**
         * Moves the story to a new key, then points each chapter that held the old storyId at the
         * new one.
         */
        fun updateSeriesInfo(oldstoryId: Long, newentity: StoryInfoEntity) {
            dao.storyInfoEntityDao.deleteByKey(oldstoryId)
            dao.storyInfoEntityDao.insertOrReplace(newentity)

            // 把旧 storyId 下的章节迁移到新的 storyId
            val list = queryChaptersById(oldstoryId)
            for (chapter in list) {
                chapter.storyId = newentity.storyId
                // The update finds the row by the chapter's own key, so only its storyId changes.
                updateChapterInfo(chapter)
                queryChaptersById(newentity.storyId)
            }
        }

        fun updateChapterInfo(chapter: ChapterInfoEntity) {
            dao.chapterInfoEntityDao.update(chapter)
        }

        fun updateChapterInfo(oldchapterId: Long, newentity: ChapterInfoEntity) {
            dao.chapterInfoEntityDao.deleteByKey(oldchapterId)
            dao.chapterInfoEntityDao.insertOrReplace(newentity)
        }

        /**
         * 查询某用户的全部作品，按 createtime 倒序
         */
        fun queryAllStory(userId: Long): MutableList<StoryInfoEntity> {
            // Columns are looked up by property name, and filter(...)[0] throws if no property has
            // that name.
            val property = dao.storyInfoEntityDao.properties.filter {
                it.name=="createtime"
            }[0]
            val userIdcolumn = dao.storyInfoEntityDao.properties.filter {
                it.name=="userId"
            }[0]
            return dao.storyInfoEntityDao.queryBuilder().where(userIdcolumn.eq(userId)).orderDesc(property).list()
        }

        fun queryChaptersById(storyId: Long): MutableList<ChapterInfoEntity> {
            val storyIdcolumn = dao.chapterInfoEntityDao.properties.filter {
                it.name=="storyId"
            }[0]
            val episodecolumn = dao.chapterInfoEntityDao.properties.filter {
                it.name=="episode"
            }[0]
            // Chapters come back sorted by episode in descending order.
            return dao.chapterInfoEntityDao.queryBuilder().where(storyIdcolumn.eq(storyId)).orderDesc(episodecolumn).list()
        }
        fun querySingleChapterById(serverchapterId: Long): ChapterInfoEntity? {
            val serverChapterIdColumn = dao.chapterInfoEntityDao.properties.filter {
                it.name=="serverchapterId"
            }[0]
            val builder = dao.chapterInfoEntityDao.queryBuilder().where(serverChapterIdColumn.eq(serverchapterId))
            // unique() returns null when no row matches; greenDAO throws if more than one row
            // matches.
            return builder.unique()
        }
    }

}
